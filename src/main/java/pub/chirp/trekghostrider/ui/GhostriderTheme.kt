/*
 * Supplies a Material 3 theme that switches between two fixed color schemes and keeps the choice
 * in private shared preferences under "dark-mode", with dark as the default. The current mode and
 * a setter are published through composition locals, so any descendant can read or change the
 * mode. Calling the setter updates the remembered state, which recomposes with the other scheme,
 * and queues the preference write. After each successful composition, a side effect matches the
 * system bar icons and bar colors to the chosen background.
 */
package pub.chirp.trekghostrider.ui

import android.app.Activity
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat

/**
 * These are the roles overridden for dark mode; any role not listed keeps the Material 3 default
 * from darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF78E0AA),
    onPrimary = Color(0xFF003921),
    secondary = Color(0xFFFFC857),
    onSecondary = Color(0xFF402D00),
    tertiary = Color(0xFF8DCDDD),
    onTertiary = Color(0xFF003640),
    background = Color(0xFF101815),
    onBackground = Color(0xFFE0E9E2),
    surface = Color(0xFF18231F),
    onSurface = Color(0xFFE0E9E2),
    surfaceVariant = Color(0xFF24312C),
    onSurfaceVariant = Color(0xFFBDCCC3)
)
private val LightColors = lightColorScheme(
    primary = Color(0xFF006C43),
    onPrimary = Color.White,
    secondary = Color(0xFF795500),
    onSecondary = Color.White,
    tertiary = Color(0xFF176579),
    onTertiary = Color.White,
    background = Color(0xFFF5F8F3),
    onBackground = Color(0xFF17211B),
    surface = Color(0xFFFCFDF9),
    onSurface = Color(0xFF17211B),
    surfaceVariant = Color(0xFFE0EAE1),
    onSurfaceVariant = Color(0xFF414E45)
)
/**
 * These defaults apply only outside GhostriderTheme, where reads report dark and the setter does
 * nothing.
 */
val LocalDarkMode = compositionLocalOf { true }
val LocalSetDarkMode = compositionLocalOf<(Boolean) -> Unit> { {} }
@Composable
fun GhostriderTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The remember is keyed on context, so a different context reopens the "display" preference
    // file.
    val preferences = remember(context) {
        context.getSharedPreferences("display", Context.MODE_PRIVATE)
    }
    // The stored value seeds the state only when the state is first remembered; after that, the
    // state rather than the file drives the theme.
    var dark by remember { mutableStateOf(preferences.getBoolean("dark-mode", true)) }
    val colors = if (dark) DarkColors else LightColors
    SideEffect {
        // Only an Activity context has a window, so any other context skips bar styling entirely.
        val window = (context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light-appearance bars draw dark icons, so they are enabled only for the light scheme.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        @Suppress("DEPRECATION")
        window.statusBarColor = colors.background.toArgb()
        @Suppress("DEPRECATION")
        window.navigationBarColor = colors.background.toArgb()
    }
    // The remember keeps the same lambda instance across recompositions while preferences is
    // unchanged, so readers of LocalSetDarkMode are not invalidated needlessly.
    val setDarkMode = remember(preferences) {
        { value: Boolean ->
            dark = value
            // apply() commits to memory at once and writes to disk in the background, so the
            // toggle never blocks composition.
            preferences.edit().putBoolean("dark-mode", value).apply()
        }
    }
    CompositionLocalProvider(LocalDarkMode provides dark, LocalSetDarkMode provides setDarkMode) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
