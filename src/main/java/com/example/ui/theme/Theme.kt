/*
 * Builds the app's Material 3 theme from two fixed color schemes, a dark one with gold primary on
 * navy and a light one with sapphire primary on white. The theme composable picks a scheme from a
 * ThemeMode, clamps the font scale, and wraps the content in MaterialTheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.example.data.model.ThemeMode

private val DarkColorScheme = darkColorScheme(
    primary = GoldAccent,
    onPrimary = Color(0xFF0F172A),
    primaryContainer = GoldContainer,
    onPrimaryContainer = Color(0xFFFEF3C7),
    
    secondary = Color(0xFF38BDF8),
    onSecondary = Color(0xFF0F172A),
    secondaryContainer = Color(0xFF0C4A6E),
    onSecondaryContainer = Color(0xFFBAE6FD),
    
    background = NavyBackground,
    onBackground = TextWhite,
    
    surface = NavySecondary,
    onSurface = TextWhite,
    surfaceVariant = NavyCard,
    onSurfaceVariant = TextMuted,
    
    outline = Color(0xFF263850),
    outlineVariant = Color(0xFF132238)
)

/**
 * The outlines reuse the opaque light glass borders: outline gets the darker slate, outlineVariant
 * the lighter one.
 */
private val LightColorScheme = lightColorScheme(
    primary = SapphirePrimaryLight,
    onPrimary = Color.White,
    primaryContainer = SapphireContainerLight,
    onPrimaryContainer = SapphirePrimaryLight,
    
    secondary = Color(0xFFD97706),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFEF3C7),
    onSecondaryContainer = Color(0xFF78350F),
    
    background = Color(0xFFF4F6F9),
    onBackground = SlateTitleLight,
    
    surface = Color.White,
    onSurface = SlateTitleLight,
    surfaceVariant = Color(0xFFEDF2F7),
    onSurfaceVariant = SlateSubtitleLight,
    
    outline = GlassLightBorderSubtle,
    outlineVariant = GlassLightBorder
)

@Composable
fun TasaYaTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    darkTheme: Boolean = when (themeMode) {
        // SYSTEM reads the device setting at composition time, and a caller that passes darkTheme
        // explicitly overrides whatever themeMode says.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    },
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Limitar el escalado de fuente entre 85% y 100%
    val currentDensity = androidx.compose.ui.platform.LocalDensity.current
    // For example, a system font scale of 1.3 becomes 1.0, 0.7 becomes 0.85, and 0.9 passes
    // through unchanged, so text never grows past its designed size.
    val clampedFontScale = currentDensity.fontScale.coerceIn(0.85f, 1.0f)
    val customDensity = androidx.compose.ui.unit.Density(
        density = currentDensity.density,
        fontScale = clampedFontScale
    )

    // Only fontScale differs in the provided Density, so sp-based text inside is clamped while dp
    // sizes keep the device's pixel density.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalDensity provides customDensity
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content
        )
    }
}
