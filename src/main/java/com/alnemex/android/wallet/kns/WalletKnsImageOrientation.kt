/*
 * Eight image orientations; swapsAxes marks the four that exchange width and height, such as
 * Rotate90.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsImageOrientation(
    val swapsAxes: Boolean
) {
    Normal(false),
    FlipHorizontal(false),
    Rotate180(false),
    FlipVertical(false),
    Transpose(true),
    Rotate90(true),
    Transverse(true),
    Rotate270(true)
}
