package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.AlneMexReadReceiptState
import java.util.Locale

/**
 * True only if the policy allows this receipt state's feature, a connected-contact authority
 * exists, and the circuit admits the pair both at nowMillis and at the current time.
 */
internal suspend fun directReceiptAuxiliaryAdmissionAllowed(
    context: Context,
    pending: PendingDirectReceiptRetry,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    val applicationContext = context.applicationContext
    val featureName = when (pending.state) {
        AlneMexReadReceiptState.Received -> "alnemex_receipt_received_v1"
        AlneMexReadReceiptState.Read -> "alnemex_receipt_read_v1"
    }
    AlneMexPushAvailabilityRuntime.refresh(applicationContext)
    if (!AlneMexPushPresenceOutboundPolicy.allows(featureName)) return false
    directAuxiliaryConnectedContactAuthority(
        applicationContext,
        pending.peerAddress,
        pending.senderWallet,
    ) ?: return false
    if (
        AlneMexPeerPushCircuitStore(applicationContext).admissionEligible(
            pending.senderWallet,
            pending.peerAddress,
            nowMillis,
        )
    ) {
        // Re-check policy and circuit state after the suspending lookup, using the current time.
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        return AlneMexPushPresenceOutboundPolicy.allows(featureName) &&
            AlneMexPeerPushCircuitStore(applicationContext).admissionEligible(
                pending.senderWallet,
                pending.peerAddress,
                System.currentTimeMillis(),
            )
    }
    return false
}

internal suspend fun directReceiptFinalTransportAuthorityRevoked(
    context: Context,
    pending: PendingDirectReceiptRetry,
): Boolean {
    val applicationContext = context.applicationContext
    val authority = directAuxiliaryConnectedContactAuthority(
        applicationContext,
        pending.peerAddress,
        pending.senderWallet,
    )
    // Revoked means no connected-contact authority is found for this peer and sender.
    return authority == null
}

internal fun String?.normalizedReceiptAddress(): String? {
    // Null, empty or blank input becomes null; " 0xAB " becomes "0xab".
    return this?.trim()?.lowercase(Locale.US).orEmpty().ifEmpty { null }
}

internal fun directReceiptIdentityKey(
    ownerAuthority: DirectReceiptOwnerAuthority,
    peerAddress: String,
    targetTxId: String,
): String {
    // The NUL separator keeps adjacent fields from running together. Peer and tx id are trimmed
    // and lowercased so case variants share a key; a new wallet revision gives a new key.
    return Hashing.sha256Hex(
        listOf(
            ownerAuthority.walletAddress,
            ownerAuthority.walletBindingHash,
            ownerAuthority.walletRevision.toString(),
            peerAddress.trim().lowercase(Locale.US),
            targetTxId.trim().lowercase(Locale.US),
        ).joinToString("\u0000"),
    )
}

/**
 * Read outranks Received.
 */
internal fun directReceiptStatePriority(state: AlneMexReadReceiptState): Int = when (state) {
    AlneMexReadReceiptState.Received -> 1
    AlneMexReadReceiptState.Read -> 2
}
