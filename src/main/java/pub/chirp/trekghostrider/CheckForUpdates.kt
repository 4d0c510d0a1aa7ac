package pub.chirp.trekghostrider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

private suspend fun checkForUpdates(
    updateAvailable: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    checkingUpdate: MutableState<Boolean>,
) {
    // runCatching keeps network and JSON errors from escaping, so checkingUpdate is always cleared
    // at the end.
    val latest = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL("https://www.maker.example/TrekGhostRider.json")
                .openConnection()
                .apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    // Caching is disabled so a stale manifest is never reused.
                    useCaches = false
                }
            connection.getInputStream().bufferedReader().use {
                JSONObject(it.readText())
            }
        }
    }
    // A failed fetch, or a missing or non-numeric versionCode, leaves updateAvailable false.
    updateAvailable.value = latest.getOrNull()?.optInt("versionCode", 0)
        ?.let { it > 17 } == true
    updateMessage.value = latest.fold(
        onSuccess = {
            if (updateAvailable.value) {
                "Version ${it.optString("versionName")} is available. End your ride, " +
                    "download the APK, then open it to install the update. Your saved " +
                    "rides will stay on this phone."
            } else {
                "You’re up to date: Ghostrider 0.5.9."
            }
        },
        onFailure = {
            "Couldn’t check for updates. Check your internet connection and try again."
        },
    )
    checkingUpdate.value = false
}
