/*
 * Inspects raw media bytes for source info and normalizes them according to a plan.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaCodec {
    fun inspect(sourceBytes: ByteArray): WalletKnsMediaSourceInfo

    fun normalize(sourceBytes: ByteArray, plan: WalletKnsMediaNormalizationPlan): ByteArray
}
