package pub.chirp.trekghostrider

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ridePermissions).around(compose)

    @Test
    fun startsToTheMainScreen() {
        compose.onNodeWithText("GHOSTRIDER").assertExists()
        compose.onNodeWithText("Start ride").assertExists()
    }
}
