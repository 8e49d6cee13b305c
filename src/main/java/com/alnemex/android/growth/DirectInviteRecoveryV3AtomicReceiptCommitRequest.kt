/*
 * Builds a D6 commit request from a verified network result, returning null if it disagrees with
 * the projection or the expected wallet handle. The factory runs every check, keeps its own copy
 * of the projection and tags the instance with the provenance marker. The response bytes are
 * stored as a private copy.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity

/**
 * Request for the D6 atomic receipt commit.
 *
 * Only [create] builds one, after checking the verified network result against the projection and the
 * expected wallet handle. The response bytes are copied in and out so callers cannot change them.
 */
internal class DirectInviteRecoveryV3AtomicReceiptCommitRequest private constructor(
    val expectedHandle: ActiveWalletGuardHandle,
    val walletIdentity: WalletGuardIdentity,
    val projection: DirectInviteRecoveryV3ReceiptNetworkProjection,
    exactResponseBytes: ByteArray,
    val observedOnlineAtMillis: Long,
    val exactRequestSha256: String,
    val exactResponseSha256: String,
    private val provenance: Any
) {
    /**
     * Copied when the object is built, so later writes to the caller's array do not change the
     * stored response; exactResponseBytes hands out a fresh copy each time.
     */
    private val frozenResponse = exactResponseBytes.copyOf()

    fun exactResponseBytes(): ByteArray {
        return frozenResponse.copyOf()
    }

    /**
     * Checks reference identity (===) against the marker object, and create is the shown code that
     * passes that marker.
     */
    fun isFactoryProduced(): Boolean {
        return provenance === DIRECT_INVITE_D6_ATOMIC_RECEIPT_REQUEST_PROVENANCE
    }

    companion object {
        fun create(
            expectedHandle: ActiveWalletGuardHandle,
            walletIdentity: WalletGuardIdentity,
            projection: DirectInviteRecoveryV3ReceiptNetworkProjection,
            verified: DirectInviteRecoveryV3ReceiptNetworkResult.Verified
        ): DirectInviteRecoveryV3AtomicReceiptCommitRequest? {
            val response = verified.exactResponseBytes()
            // Any failed check returns null: different binding hashes, a projection that does not
            // match the handle, an unauthenticated result, a mismatched request hash, a response
            // hash that differs from one recomputed over the bytes, a timestamp of zero or less,
            // or a response the codec cannot decode.
            if (walletIdentity.walletBindingHash != expectedHandle.walletBindingHash ||
                !projection.matches(expectedHandle) ||
                !verified.isAuthenticatedFor(projection) ||
                verified.exactRequestSha256 != projection.exactRequestSha256 ||
                verified.exactResponseSha256 != DirectInviteRecoveryV3CompletionHashes.sha256(response) ||
                verified.observedOnlineAtMillis <= 0 ||
                DirectInviteCodec.decodeReceiptVerifyResponse(response) == null
            ) {
                return null
            }
            // The request keeps this copy rather than the caller's projection, and a null copy
            // also rejects the request.
            val frozenProjection = projection.factoryCopyOrNull() ?: return null

            return DirectInviteRecoveryV3AtomicReceiptCommitRequest(
                expectedHandle = expectedHandle,
                walletIdentity = walletIdentity,
                projection = frozenProjection,
                exactResponseBytes = response,
                observedOnlineAtMillis = verified.observedOnlineAtMillis,
                exactRequestSha256 = verified.exactRequestSha256,
                exactResponseSha256 = verified.exactResponseSha256,
                provenance = DIRECT_INVITE_D6_ATOMIC_RECEIPT_REQUEST_PROVENANCE,
            )
        }
    }
}
