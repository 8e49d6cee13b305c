/*
 * Holds the app palette as Compose Color constants written as 0xAARRGGBB literals, which the
 * theme's light and dark color schemes draw from.
 */
package com.alnemex.android.ui.theme

import androidx.compose.ui.graphics.Color

val AlneMexMint = Color(0xFF49EACB)
val AlneMexMintDeep = Color(0xFF15BFA4)
val AlneMexMintGlow = Color(0xFF3CDBC0)
val AlneMexOnMint = Color(0xFF030509)
val AlneMexCyan = Color(0xFF00D9FF)
val AlneMexCyanDeep = Color(0xFF00A8CC)
val AlneMexInk = Color(0xFF060A12)
val AlneMexNight = Color(0xFF0A0E1A)
val AlneMexPanel = Color(0xFF131824)
val AlneMexPanelHigh = Color(0xFF1A2332)
val AlneMexSurfaceElevated = Color(0xFF1E2A3A)
/**
 * The glass colors share the 0xB3 alpha byte, so they draw partly see-through over whatever lies
 * beneath them.
 */
val AlneMexGlass = Color(0xB3030509)
val AlneMexGlassElevated = Color(0xB30A0F18)
val AlneMexGlassInset = Color(0xB3151A22)
/**
 * copy replaces only the alpha, so this keeps GlassElevated's RGB but at 0.58, more transparent
 * than its source.
 */
val AlneMexChromeGlass = AlneMexGlassElevated.copy(alpha = 0.58f)
val AlneMexBubble = Color(0xFF1A8A75)
val AlneMexGraphite = Color(0xFF7A8FA5)
val AlneMexMist = Color(0xFFF3FBF8)
val AlneMexSurface = Color(0xFFFFFFFF)
val AlneMexSurfaceHigh = Color(0xFFE5F2EF)
val AlneMexBlue = Color(0xFF2C6BED)
val AlneMexSky = Color(0xFFB0C4D4)
val AlneMexAttention = Color(0xFFFF8A00)
val AlneMexWarning = Color(0xFFFFB800)
val AlneMexError = Color(0xFFFF3366)
