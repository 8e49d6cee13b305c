/*
 * Decides whether an edge drag counts as a back gesture when button navigation is in use.
 * isEnabled gates this by mode, and resolveNavigationMode reads the mode from the platform.
 * hasCompletedBack accepts a drag from its total movement, and shouldCancel rejects one.
 */
package com.alnemex.android

import android.content.res.Resources
import kotlin.math.abs

object AlneMexEdgeBackFallbackPolicy {

    /**
     * Horizontal travel must exceed this multiple of vertical travel. For example, 100px vertical
     * needs more than 135px horizontal.
     */
    private const val HorizontalAxisRatio = 1.35f

    const val ThreeButtonNavigationMode = 0
    const val TwoButtonNavigationMode = 1
    const val GesturalNavigationMode = 2

    fun isEnabled(navigationMode: Int?): Boolean {
        return navigationMode == ThreeButtonNavigationMode ||
            navigationMode == TwoButtonNavigationMode
    }

    fun hasCompletedBack(
        startXPx: Float,
        totalXPx: Float,
        totalYPx: Float,
        edgeWidthPx: Float,
        triggerDistancePx: Float
    ): Boolean {
        return startXPx.isFinite() &&
            startXPx >= 0f &&
            startXPx <= edgeWidthPx &&
            totalXPx.isFinite() &&
            totalYPx.isFinite() &&
            totalXPx >= triggerDistancePx &&
            totalXPx > abs(totalYPx) * HorizontalAxisRatio
    }

    /**
     * The drag cancels when a total is non-finite or it moves left. It also cancels when vertical
     * travel reaches the limit and is at least as large as the horizontal travel.
     */
    fun shouldCancel(totalXPx: Float, totalYPx: Float, verticalCancelDistancePx: Float): Boolean {
        return !totalXPx.isFinite() ||
            !totalYPx.isFinite() ||
            totalXPx < 0f ||
            (abs(totalYPx) >= verticalCancelDistancePx && abs(totalYPx) >= abs(totalXPx))
    }

    fun resolveNavigationMode(resources: Resources): Int? {
        val resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        // A missing resource or failed read yields null, and isEnabled treats null as disabled.
        if (resourceId == 0) return null
        return runCatching { resources.getInteger(resourceId) }.getOrNull()
    }
}
