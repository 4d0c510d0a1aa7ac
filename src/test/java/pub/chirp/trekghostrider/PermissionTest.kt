/*
 * Launches the main screen with no permissions granted and walks through the first launch: the
 * permission request, the screen before and after the grant, the ride service starting once
 * permissions arrive, and a position being tracked without a ride being recorded.
 */
package pub.chirp.trekghostrider

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pub.chirp.trekghostrider.ride.RideRepository

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchAsksAndTheScreenFollowsTheGrant() {
        // Robolectric records the request instead of showing a dialog, so the test reads it back
        // from the shadow activity.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )))
        // Before the grant, the screen asks for permissions.
        compose.onNodeWithText("Allow location to find your position").assertExists()
        compose.onNodeWithText("Grant ride permissions").assertExists()

        // The grant is applied to the application so later permission checks pass. Because no
        // dialog ever answers, the result callback is then delivered by hand with every entry
        // granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.onNodeWithText("Start ride").assertExists()
        // With no fix yet, the status joins the location search with the bike state.
        compose.onNodeWithText("Finding your location… · Bike disconnected").assertExists()
        // Granting starts the ride service right away.
        assertEquals("pub.chirp.trekghostrider.START", shadowOf(app).nextStartedService.action)

        // Without a ride the map still follows the position.
        ride(1)
        assertNotNull(RideRepository.state.value.currentPoint)
        assertFalse(RideRepository.state.value.recording)
        compose.onNodeWithText("Bike disconnected").assertExists()
    }
}
