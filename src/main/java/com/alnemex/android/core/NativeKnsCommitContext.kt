/*
 * Gathers the redeem script, commit address and script, commit and reveal amounts in sompi, and
 * the commit output index.
 */
package com.alnemex.android.core

data class NativeKnsCommitContext(
    val redeemScriptHex: String,
    val commitAddress: String,
    val commitScriptPublicKeyHex: String,
    val commitAmountSompi: ULong,
    val revealAmountSompi: ULong,
    val commitOutputIndex: UInt,
)
