/*
 * Holds a source description together with target dimensions and an output byte limit.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaNormalizationPlan(
    val source: WalletKnsMediaSourceInfo,
    val targetWidth: Int,
    val targetHeight: Int,
    val maximumOutputByteCount: Int,
)
