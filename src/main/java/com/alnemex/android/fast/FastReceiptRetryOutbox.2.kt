package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.chat.directAuxiliaryProbeAckExactOwnerTag
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.push.AlneMexPeerPushCircuitStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.directAuxiliaryConnectedContactAuthority

private const val awaitingLocalReadReconciliationGraceMillis = 30_000L

/**
 * Returns true only when outbound push is allowed, the recipient's contact authority resolves, its
 * exact owner tag matches this pending owner, and the circuit store admits the route. Any missing
 * piece denies admission.
 */
internal suspend fun fastReceiptBaseAdmissionAllowed(
    context: Context,
    pending: PendingFastReceiptRetry,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    // This refresh runs before the gate flags below are read. Moving it after them would check the
    // flags without refreshing first.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed || !FastPushOutboundPolicy.allowed) return false
    val authority = directAuxiliaryConnectedContactAuthority(
        appContext,
        pending.toWallet,
        pending.ownerWallet
    ) ?: return false
    val exactTag = directAuxiliaryProbeAckExactOwnerTag(
        walletAddress = pending.ownerWallet,
        walletBindingHash = pending.ownerWalletBindingHash,
        walletRevision = pending.ownerWalletRevision
    ) ?: return false
    // A differing tag means the authority is bound to another wallet binding or revision, so the
    // retry is not admitted.
    if (authority.exactOwnerTag != exactTag) return false
    return AlneMexPeerPushCircuitStore(appContext)
        .admissionEligible(pending.fromWallet, pending.toWallet, nowMillis)
}

/**
 * The polarity is the reverse of base admission: a missing authority, a missing tag or a
 * mismatched tag counts as revoked. The permission gate is not checked here, so a paused gate
 * alone never reports revocation.
 */
internal suspend fun fastReceiptAuthoritativeAdmissionRevoked(
    context: Context,
    pending: PendingFastReceiptRetry,
    nowMillis: Long = System.currentTimeMillis()
): Boolean {
    val appContext = context.applicationContext
    val authority = directAuxiliaryConnectedContactAuthority(
        appContext,
        pending.toWallet,
        pending.ownerWallet
    ) ?: return true
    val exactTag = directAuxiliaryProbeAckExactOwnerTag(
        walletAddress = pending.ownerWallet,
        walletBindingHash = pending.ownerWalletBindingHash,
        walletRevision = pending.ownerWalletRevision
    ) ?: return true
    if (authority.exactOwnerTag != exactTag) return true
    return AlneMexPeerPushCircuitStore(appContext)
        .isRouteAuthoritativelyParked(pending.fromWallet, pending.toWallet, nowMillis)
}

internal suspend fun <T> withFastReceiptRetryWorkerPeerOperation(
    peerAddress: String,
    block: suspend () -> T
): T = DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress, block)

// Normalized fields joined with NUL and hashed into a stable retry key.
internal fun fastReceiptRetryKey(
    ownerAuthority: FastReceiptOwnerAuthority,
    fastMessageId: String,
    receiptState: String,
    fromWallet: String,
    toWallet: String,
    routeAlias: String
): String = Hashing.sha256Hex(
    listOf(
        ownerAuthority.walletAddress.trim().lowercase(java.util.Locale.US),
        ownerAuthority.walletBindingHash,
        ownerAuthority.walletRevision.toString(),
        fastMessageId.trim().lowercase(java.util.Locale.US),
        receiptState.trim().lowercase(java.util.Locale.US),
        fromWallet.trim().lowercase(java.util.Locale.US),
        toWallet.trim().lowercase(java.util.Locale.US),
        routeAlias.trim().lowercase(java.util.Locale.US)
    ).joinToString("\u0000")
)
