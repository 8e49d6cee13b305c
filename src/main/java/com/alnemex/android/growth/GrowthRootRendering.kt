/*
 * Pairs a resolved root destination with the concrete surface to show.
 */
package com.alnemex.android.growth

data class GrowthRootRendering(val destination: GrowthRootDestination, val surface: GrowthRootSurface)
