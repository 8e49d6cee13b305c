/*
 * Centres the logo on both axes and the lower content horizontally, then places the lower content
 * below the logo after a fixed gap.
 */
package com.alnemex.android.ui.wallet

object AlneMexStartupBrandPlacementPolicy {
    fun calculate(
        viewportWidth: Int,
        viewportHeight: Int,
        logoWidth: Int,
        logoHeight: Int,
        lowerContentWidth: Int,
        logoToLowerGap: Int,
    ): AlneMexStartupBrandPlacement {
        // Integer division drops odd slack, and items wider than the viewport clamp to 0. For
        // example, viewport 1080 and logo 400 give (1080-400)/2 = 340.
        val logoLeft = ((viewportWidth - logoWidth) / 2).coerceAtLeast(0)
        val logoTop = ((viewportHeight - logoHeight) / 2).coerceAtLeast(0)
        val lowerContentLeft = ((viewportWidth - lowerContentWidth) / 2).coerceAtLeast(0)
        // lowerContentTop builds on the clamped logoTop without its own clamp, so it can go past
        // viewportHeight.
        return AlneMexStartupBrandPlacement(
            logoLeft = logoLeft,
            logoTop = logoTop,
            lowerContentLeft = lowerContentLeft,
            lowerContentTop = logoTop + logoHeight + logoToLowerGap,
        )
    }
}
