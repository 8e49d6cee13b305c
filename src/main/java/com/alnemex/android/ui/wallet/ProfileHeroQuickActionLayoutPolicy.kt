/*
 * Decides from width and font scale whether the profile hero quick actions use compact typography
 * or an accessibility stack. Font-scale limits are inclusive, so 1.15 compacts and 1.3 also
 * stacks, but width must be strictly below 340dp.
 */
package com.alnemex.android.ui.wallet

internal object ProfileHeroQuickActionLayoutPolicy {
    private const val accessibilityStackFontScaleThreshold = 1.3f
    private const val compactFontScaleThreshold = 1.15f
    private const val compactWidthThresholdDp = 340f

    fun usesCompactTypography(
        availableWidthDp: Float,
        fontScale: Float,
    ): Boolean {
        return availableWidthDp < compactWidthThresholdDp || fontScale >= compactFontScaleThreshold
    }

    fun usesAccessibilityStack(fontScale: Float): Boolean {
        return fontScale >= accessibilityStackFontScaleThreshold
    }
}
