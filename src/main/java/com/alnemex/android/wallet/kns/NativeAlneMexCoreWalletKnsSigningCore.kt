/*
 * Backs WalletKnsSigningCore with NativeAlneMexCore: signing and verification go straight to
 * Schnorr calls, while commit and reveal building forward the caller's arguments plus the fee
 * policy fixed at construction. The reveal builder takes a commit transaction ID and a
 * NativeKnsCommitContext, which ties each reveal to an earlier commit.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaFeePolicy
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeKnsCommitContext
import com.alnemex.android.core.NativeKnsCommitTransaction
import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/**
 * The fee policy is held for the object's lifetime and passed to every commit and reveal build,
 * while the sign and verify methods never use it.
 */
class NativeAlneMexCoreWalletKnsSigningCore(
    private val feePolicy: NativeKaspaFeePolicy,
) : WalletKnsSigningCore {
    override fun signRawUtf8(privateKeyHex: String, message: String): String =
        NativeAlneMexCore.signRawUtf8Schnorr(privateKeyHex, message)

    override fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean =
        NativeAlneMexCore.verifyRawUtf8Schnorr(publicKeyHex, message, signatureHex)

    /**
     * Unlike verifyRawUtf8, this goes through verifyBip340RawHex rather than NativeAlneMexCore, and
     * takes the message as hex.
     */
    override fun verifyRawHex(publicKeyHex: String, messageHex: String, signatureHex: String): Boolean =
        verifyBip340RawHex(
            publicKeyHex = publicKeyHex,
            messageHex = messageHex,
            signatureHex = signatureHex,
        )

    /**
     * Renames payloadHex to payloadJsonHex and the two sompi amounts to commitAmountSompi and
     * revealAmountSompi when forwarding, and passes feeMultiplier through with no range check
     * here.
     */
    override fun buildCommit(
        privateKeyHex: String,
        senderAddress: String,
        payloadHex: String,
        commitSompi: ULong,
        revealSompi: ULong,
        utxos: List<NativeKaspaUtxo>,
        feeMultiplier: Double,
    ): NativeKnsCommitTransaction = NativeAlneMexCore.buildKnsDomainCommitTransaction(
        privateKeyHex = privateKeyHex,
        senderAddress = senderAddress,
        payloadJsonHex = payloadHex,
        commitAmountSompi = commitSompi,
        revealAmountSompi = revealSompi,
        utxos = utxos,
        feeMultiplier = feeMultiplier,
        feePolicy = feePolicy,
    )

    override fun buildReveal(
        privateKeyHex: String,
        walletAddress: String,
        commitTxId: String,
        context: NativeKnsCommitContext,
        revealTargetAddress: String,
        feeMultiplier: Double,
    ): NativeSignedContextualMessageTransaction = NativeAlneMexCore.buildKnsRevealTransaction(
        privateKeyHex = privateKeyHex,
        walletAddress = walletAddress,
        commitTxId = commitTxId,
        context = context,
        revealTargetAddress = revealTargetAddress,
        feeMultiplier = feeMultiplier,
        feePolicy = feePolicy,
    )
}
