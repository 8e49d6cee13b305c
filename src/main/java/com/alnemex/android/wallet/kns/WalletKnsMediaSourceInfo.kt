/*
 * Value record of an image's size, orientation, image count and animation and completeness flags.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaSourceInfo(
    val width: Int,
    val height: Int,
    val orientation: WalletKnsImageOrientation,
    val imageCount: Int,
    val isAnimated: Boolean,
    val isComplete: Boolean,
)
