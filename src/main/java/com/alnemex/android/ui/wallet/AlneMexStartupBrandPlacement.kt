/*
 * Holds integer left and top offsets for the startup logo and for the content placed below it.
 */
package com.alnemex.android.ui.wallet

data class AlneMexStartupBrandPlacement(
    val logoLeft: Int,
    val logoTop: Int,
    val lowerContentLeft: Int,
    val lowerContentTop: Int,
)
