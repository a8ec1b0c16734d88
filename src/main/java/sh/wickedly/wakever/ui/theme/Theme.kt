/*
 * Builds the app's single Material 3 theme from two values created once at file level. The first
 * is a fixed dark color scheme. The second is a typography that keeps the stock type scale and
 * swaps only the font family. WakeverTheme hands both to MaterialTheme for whatever content it
 * wraps.
 */
package sh.wickedly.wakever.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import sh.wickedly.wakever.R

/** Night-sky base with a warm sunrise accent, as res/values/colors.xml. */
private val Amber = Color(0xFFFFB547)
private val Night = Color(0xFF10151C)
private val Slate = Color(0xFF1C2A3A)

/**
 * darkColorScheme fills any role not named here with its own dark defaults. The base colors are
 * reused across roles, so changing Night, for example, also moves background, surface and
 * inverseOnSurface together.
 */
private val WakeverColors = darkColorScheme(
    primary = Amber,
    onPrimary = Color(0xFF2B1B00),
    primaryContainer = Color(0xFF4A3410),
    onPrimaryContainer = Color(0xFFFFDDAE),
    secondary = Color(0xFFE0C29A),
    onSecondary = Color(0xFF2B1B00),
    secondaryContainer = Slate,
    onSecondaryContainer = Color(0xFFE6EAF0),
    background = Night,
    onBackground = Color(0xFFE6EAF0),
    surface = Night,
    onSurface = Color(0xFFE6EAF0),
    surfaceVariant = Slate,
    onSurfaceVariant = Color(0xFF9AA6B4),
    surfaceContainerLowest = Color(0xFF0B0F14),
    surfaceContainerLow = Color(0xFF141B24),
    surfaceContainer = Color(0xFF17202B),
    surfaceContainerHigh = Slate,
    surfaceContainerHighest = Color(0xFF243446),
    outline = Color(0xFF5A6878),
    outlineVariant = Color(0xFF2A3847),
    inverseSurface = Color(0xFFE6EAF0),
    inverseOnSurface = Night,
    inversePrimary = Color(0xFF8A5A00),
    error = Color(0xFFFF7A6E),
    onError = Color(0xFF3A0905),
    errorContainer = Color(0xFF7A1F18),
    onErrorContainer = Color(0xFFFFDAD5),
)

/** Body and labels in DM Sans; display, headline and title styles in Space Grotesk. */
private val DmSans = FontFamily(Font(R.font.dm_sans))
private val SpaceGrotesk = FontFamily(Font(R.font.space_grotesk))

/**
 * Starts from the default Typography so every style keeps its stock size, weight and line height.
 * Only fontFamily is replaced, through two helpers that exist only inside this run block.
 */
private val WakeverTypography = Typography().run {
    fun TextStyle.body() = copy(fontFamily = DmSans)
    fun TextStyle.display() = copy(fontFamily = SpaceGrotesk)
    // All fifteen Material 3 styles are listed here. A style left out would take the constructor
    // default, which has the default font rather than DmSans or SpaceGrotesk.
    Typography(
        displayLarge = displayLarge.display(),
        displayMedium = displayMedium.display(),
        displaySmall = displaySmall.display(),
        headlineLarge = headlineLarge.display(),
        headlineMedium = headlineMedium.display(),
        headlineSmall = headlineSmall.display(),
        titleLarge = titleLarge.display(),
        titleMedium = titleMedium.display(),
        titleSmall = titleSmall.display(),
        bodyLarge = bodyLarge.body(),
        bodyMedium = bodyMedium.body(),
        bodySmall = bodySmall.body(),
        labelLarge = labelLarge.body(),
        labelMedium = labelMedium.body(),
        labelSmall = labelSmall.body(),
    )
}

/** The app's one theme: always dark, amber accent. */
@Composable
fun WakeverTheme(content: @Composable () -> Unit) {
    // Only color and type are set here: shapes stay at MaterialTheme's defaults, and no light or
    // dynamic scheme is taken from the system.
    MaterialTheme(
        colorScheme = WakeverColors,
        typography = WakeverTypography,
        content = content,
    )
}
