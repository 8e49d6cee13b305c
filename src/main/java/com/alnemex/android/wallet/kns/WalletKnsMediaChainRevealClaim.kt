/*
 * Pairs a persisted execution snapshot with its signed reveal transaction once the two are checked
 * to agree. issue accepts only the internal seal as issuer, and init then validates the whole
 * pair, so every instance passes the same checks. hasValidProvenance later rechecks both the seal
 * and the snapshot's own provenance.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

/** Revalidated derived reveal credential; no external inert-data constructor. */
class WalletKnsMediaChainRevealClaim private constructor(
    val snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
    internal val signedReveal: NativeSignedContextualMessageTransaction,
    private val issuanceSeal: Any,
) {
    companion object {
        fun issue(
            issuer: Any,
            snapshot: WalletKnsPersistedMediaChainExecutionSnapshot,
            signedReveal: NativeSignedContextualMessageTransaction,
        ): WalletKnsMediaChainRevealClaim {
            if (issuer !== WalletKnsMediaChainRevealClaimIssuanceSeal) corruptRecord()
            return WalletKnsMediaChainRevealClaim(snapshot, signedReveal, issuer)
        }
    }

    init {
        // Needs the snapshot in the RevealUnknown phase, allowOrphan set, a reveal id equal to
        // expectedRevealTransactionId, and non-blank hex and model JSON; any miss calls
        // corruptRecord().
        if (
            issuanceSeal !== WalletKnsMediaChainRevealClaimIssuanceSeal ||
            !snapshot.hasValidProvenance() ||
            snapshot.phase != WalletKnsPersistedMediaChainExecutionPhase.RevealUnknown ||
            !signedReveal.allowOrphan ||
            signedReveal.transactionIdHex != snapshot.expectedRevealTransactionId ||
            signedReveal.transactionHex.isBlank() ||
            signedReveal.transactionModelJson.isBlank()
        ) corruptRecord()
    }

    internal fun hasValidProvenance(): Boolean =
        issuanceSeal === WalletKnsMediaChainRevealClaimIssuanceSeal && snapshot.hasValidProvenance()

    override fun toString(): String = "WalletKnsMediaChainRevealClaim(snapshot=$snapshot, signedReveal=[redacted])"
}
