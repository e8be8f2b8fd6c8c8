/*
 * Supplies the app's Material 3 colors: two hand-written color schemes, one light and one dark,
 * and a composable wrapper that picks one from the system dark-mode setting and passes it to
 * MaterialTheme for all content beneath it. The two schemes share Green40 and Green80 in swapped
 * roles, so editing either constant changes both modes. No dynamic or wallpaper-derived color is
 * used.
 */
package telbevan.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- Telbevan theme ------------------------------------------------------------------------

private val Green80 = Color(0xFFA8D29A)
/**
 * Used as the light primary and surfaceTint and as the dark inversePrimary; Green80 plays the
 * mirrored roles.
 */
private val Green40 = Color(0xFF3F6B35) // primary

/**
 * Roles left out here, such as the error and scrim colors, take the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Green40,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD6E8CE),
    onPrimaryContainer = Color(0xFF10290B),
    inversePrimary = Green80,
    secondary = Color(0xFF5B5E64),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE3E4E8),
    onSecondaryContainer = Color(0xFF1B1C1F),
    tertiary = Color(0xFF6E5238),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFEEDFD0),
    onTertiaryContainer = Color(0xFF2B1B0B),
    background = Color(0xFFFBFBFC),
    onBackground = Color(0xFF1B1C1F),
    surface = Color(0xFFFBFBFC),
    onSurface = Color(0xFF1B1C1F),
    surfaceVariant = Color(0xFFE1E2E6),
    onSurfaceVariant = Color(0xFF44474D),
    surfaceTint = Green40,
    inverseSurface = Color(0xFF303134),
    inverseOnSurface = Color(0xFFF1F1F4),
    outline = Color(0xFF74777D),
    outlineVariant = Color(0xFFC4C6CC),
    surfaceBright = Color(0xFFFBFBFC),
    surfaceDim = Color(0xFFDADBDE),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF5F5F7),
    surfaceContainer = Color(0xFFEFEFF2),
    surfaceContainerHigh = Color(0xFFE9E9EC),
    surfaceContainerHighest = Color(0xFFE3E3E6),
)

/**
 * Several values reuse light-scheme colors in swapped positions; for example, the light
 * primaryContainer value is the dark onPrimaryContainer. This keeps each container and its text
 * color paired the same way in both modes.
 */
private val DarkColors = darkColorScheme(
    primary = Green80,
    onPrimary = Color(0xFF10290B),
    primaryContainer = Color(0xFF2C5123),
    onPrimaryContainer = Color(0xFFD6E8CE),
    inversePrimary = Green40,
    secondary = Color(0xFFC4C6CC),
    onSecondary = Color(0xFF2D3035),
    secondaryContainer = Color(0xFF44474D),
    onSecondaryContainer = Color(0xFFE3E4E8),
    tertiary = Color(0xFFDDC0A3),
    onTertiary = Color(0xFF3C2912),
    tertiaryContainer = Color(0xFF563F27),
    onTertiaryContainer = Color(0xFFEEDFD0),
    background = Color(0xFF131416),
    onBackground = Color(0xFFE3E3E6),
    surface = Color(0xFF131416),
    onSurface = Color(0xFFE3E3E6),
    surfaceVariant = Color(0xFF44474D),
    onSurfaceVariant = Color(0xFFC4C6CC),
    surfaceTint = Green80,
    inverseSurface = Color(0xFFE3E3E6),
    inverseOnSurface = Color(0xFF303134),
    outline = Color(0xFF8E9197),
    outlineVariant = Color(0xFF44474D),
    surfaceBright = Color(0xFF39393C),
    surfaceDim = Color(0xFF131416),
    surfaceContainerLowest = Color(0xFF0E0F11),
    surfaceContainerLow = Color(0xFF1B1C1F),
    surfaceContainer = Color(0xFF1F2023),
    surfaceContainerHigh = Color(0xFF2A2A2D),
    surfaceContainerHighest = Color(0xFF353538),
)

@Composable
fun WalletTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the scheme follows the system setting and
    // not any in-app preference.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
