/*
 * Builds the Material 3 theme from the palette: a light and a dark color scheme, a typography set
 * and a shape set. AlneMexTheme is the single entry point; it picks one scheme from its flag and
 * passes that scheme, the shared typography and the shapes to MaterialTheme for everything inside
 * content.
 */
package com.alnemex.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val ColorContainerMintLight = Color(0xFFD7FFF7)
private val ColorContainerBlueLight = Color(0xFFE0F5FF)
/**
 * Same ARGB value as AlneMexSky, kept as a separate private constant.
 */
private val ColorMutedDark = Color(0xFFB0C4D4)
/**
 * Same RGB as AlneMexMintGlow at 0x4D alpha, about 30%; the light outline uses 0x55, about 33%.
 */
private val ColorOutlineDark = Color(0x4D3CDBC0)

/**
 * Roles not named here, such as errorContainer and tertiary containers, fall back to
 * lightColorScheme's Material defaults.
 */
private val LightColors = lightColorScheme(
    primary = AlneMexMintDeep,
    onPrimary = AlneMexSurface,
    primaryContainer = ColorContainerMintLight,
    onPrimaryContainer = AlneMexInk,
    secondary = AlneMexCyanDeep,
    secondaryContainer = ColorContainerBlueLight,
    onSecondaryContainer = AlneMexInk,
    tertiary = AlneMexAttention,
    background = AlneMexMist,
    onBackground = AlneMexInk,
    surface = AlneMexSurface,
    onSurface = AlneMexInk,
    surfaceVariant = AlneMexSurfaceHigh,
    onSurfaceVariant = AlneMexGraphite,
    error = AlneMexError,
    outline = Color(0x553CDBC0),
)

/**
 * Unlike the light scheme, this one sets errorContainer and onErrorContainer explicitly; other
 * unnamed roles take darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = AlneMexMintGlow,
    onPrimary = AlneMexInk,
    primaryContainer = AlneMexBubble,
    onPrimaryContainer = Color(0xFFFFFFFF),
    secondary = AlneMexCyan,
    secondaryContainer = AlneMexSurfaceElevated,
    onSecondaryContainer = Color(0xFFFFFFFF),
    tertiary = AlneMexAttention,
    background = AlneMexNight,
    onBackground = Color(0xFFFFFFFF),
    surface = AlneMexPanel,
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = AlneMexPanelHigh,
    onSurfaceVariant = ColorMutedDark,
    error = AlneMexError,
    errorContainer = Color(0xFF3A1522),
    onErrorContainer = Color(0xFFFFB6C8),
    outline = ColorOutlineDark,
)

/**
 * Starts from Material's default Typography and overrides only the weights of five styles, plus an
 * explicit default font family on headlineLarge, so sizes and line heights stay Material's.
 */
private val AlneMexTypography = Typography().let { default ->
    default.copy(
        headlineLarge = default.headlineLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
        headlineMedium = default.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
        titleLarge = default.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = default.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelMedium = default.labelMedium.copy(fontWeight = FontWeight.Medium),
    )
}

/**
 * small and medium share 8dp, so components using either tier get identical corners.
 */
private val AlneMexShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * darkTheme defaults to true and no system setting is read here, so callers get the dark scheme
 * unless they pass false.
 */
@Composable
fun AlneMexTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Only the color scheme changes with the flag; typography and shapes are identical in both
    // modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AlneMexTypography,
        shapes = AlneMexShapes,
        content = content,
    )
}
