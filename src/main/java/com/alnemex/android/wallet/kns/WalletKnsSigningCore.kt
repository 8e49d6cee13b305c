/*
 * Declares the signing primitives for this feature: raw UTF-8 signing, signature checks over UTF-8
 * or hex messages, and building a commit and reveal transaction pair.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeKnsCommitContext
import com.alnemex.android.core.NativeKnsCommitTransaction
import com.alnemex.android.core.NativeSignedContextualMessageTransaction

internal interface WalletKnsSigningCore {
    fun signRawUtf8(privateKeyHex: String, message: String): String
    fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean
    fun verifyRawHex(publicKeyHex: String, messageHex: String, signatureHex: String): Boolean
    /**
     * The commit and reveal amounts are unsigned sompi values, so negative amounts cannot be
     * passed in.
     */
    fun buildCommit(
        privateKeyHex: String,
        senderAddress: String,
        payloadHex: String,
        commitSompi: ULong,
        revealSompi: ULong,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double
    ): NativeKnsCommitTransaction
    /**
     * Needs the commit transaction id and its commit context, so it can only be called after
     * buildCommit has produced a commit.
     */
    fun buildReveal(
        privateKeyHex: String,
        walletAddress: String,
        commitTxId: String,
        context: NativeKnsCommitContext,
        revealTargetAddress: String,
        feeMultiplier: Double
    ): NativeSignedContextualMessageTransaction
}
