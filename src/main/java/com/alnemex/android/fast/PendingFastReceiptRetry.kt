/*
 * Turns an incoming receipt wake request into a normalized, validated retry record and can turn
 * that record back into a wake request. fromRequest trims and lowercases the wallet addresses,
 * state and route alias. It rejects oversized, undecodable, self-addressed or non-canonical
 * requests by returning null rather than throwing. The record stores the owner's address, binding
 * hash and revision, which ownerAuthority reassembles and key hashes together with the receipt
 * tuple. The attempt, claim, lease and transport fields start at their defaults and are not read
 * by any code in this file.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import java.util.Locale

internal data class PendingFastReceiptRetry(
    val ownerWallet: String,
    val ownerWalletBindingHash: String,
    val ownerWalletRevision: Long,
    val fastMessageId: String,
    val fromWallet: String,
    val toWallet: String,
    val routeAlias: String,
    val receiptState: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val lastAttemptAtMillis: Long = 0L,
    val attempts: Int = 0,
    val awaitingLocalRead: Boolean = false,
    val attemptClaimId: String? = null,
    val attemptClaimedAtMillis: Long = 0L,
    val attemptLeaseExpiresAtMillis: Long = 0L,
    val transportStartedAtMillis: Long? = null,
) {
    /**
     * Rebuilt on every access from the three stored owner fields, so two records with equal fields
     * give equal authorities.
     */
    val ownerAuthority: FastReceiptOwnerAuthority
        get() = FastReceiptOwnerAuthority(
            walletAddress = ownerWallet,
            walletBindingHash = ownerWalletBindingHash,
            walletRevision = ownerWalletRevision,
        )

    /**
     * Computed on each access; since fromRequest already lowercased most inputs, the key
     * function's own normalization only additionally folds the case of fastMessageId.
     */
    val key: String
        get() = fastReceiptRetryKey(ownerAuthority, fastMessageId, receiptState, fromWallet, toWallet, routeAlias)

    /**
     * Arguments are positional, so their order must track FastPushWakeRequest's constructor; the
     * two derived strings embed the recipient, message id and state.
     */
    fun toWakeRequest(): FastPushWakeRequest =
        FastPushWakeRequest(
            "alnemex_fast_receipt_v1",
            fastMessageId,
            fromWallet,
            toWallet,
            routeAlias,
            "receipt",
            "receipt",
            receiptState,
            createdAtMillis,
            expiresAtMillis,
            "fast-receipt:$toWallet:$fastMessageId:$receiptState",
            "fast-receipt:$fastMessageId:$receiptState",
        )

    companion object {
        private const val maxIdentifierLength = 256
        private const val maxAddressLength = 256
        private const val maxRouteAliasLength = 512

        // Returns null on the first failed check, ordered from cheap string checks to length
        // bounds, address decoding and alias comparison.
        fun fromRequest(
            request: FastPushWakeRequest,
            ownerAuthority: FastReceiptOwnerAuthority,
        ): PendingFastReceiptRetry? {
            // A null state, or any state that is not the Delivered or Read wire value after
            // trimming and lowercasing, rejects the request.
            val state = request.receiptState?.trim()?.lowercase(Locale.US)
                ?.takeIf { it == FastReceiptState.Delivered.wireValue || it == FastReceiptState.Read.wireValue }
                ?: return null
            val from = request.fromWallet.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() } ?: return null
            val to = request.toWallet.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() } ?: return null
            // The message id is trimmed but keeps its case here, unlike the addresses and alias.
            val fastMessageId = request.fastMessageId.trim().takeIf { it.isNotEmpty() } ?: return null
            val routeAlias = request.routeAlias.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() } ?: return null

            // Bound durable receipt tuples before exact route/direction checks or decoder work.
            if (
                from.length > maxAddressLength ||
                to.length > maxAddressLength ||
                fastMessageId.length > maxIdentifierLength ||
                routeAlias.length > maxRouteAliasLength
            ) return null

            // Only the owner address is normalized; the binding hash and revision are copied
            // unchanged.
            val normalizedOwner = ownerAuthority.walletAddress.trim().lowercase(Locale.US)
            // Owner, sender and recipient must all decode as Kaspa addresses, and a receipt
            // addressed to its own sender is rejected.
            if (KaspaAddress.decode(normalizedOwner) == null || KaspaAddress.decode(from) == null || KaspaAddress.decode(to) == null || from == to) return null

            // Receipts must use the canonical alias for the pair.
            val canonicalAlias = ContextualAliasPolicy.canonicalModernRouteAlias(from, to, true) ?: return null
            // Compares against the lowercased input, so an alias that differs from the canonical
            // one only in case still passes only if the canonical form is lowercase.
            if (routeAlias != canonicalAlias) return null
            // Attempt counters, claim data and timestamps other than created and expires take
            // their defaults, so each new record starts unattempted.
            return PendingFastReceiptRetry(
                ownerWallet = normalizedOwner,
                ownerWalletBindingHash = ownerAuthority.walletBindingHash,
                ownerWalletRevision = ownerAuthority.walletRevision,
                fastMessageId = fastMessageId,
                fromWallet = from,
                toWallet = to,
                routeAlias = routeAlias,
                receiptState = state,
                createdAtMillis = request.createdAtMillis,
                expiresAtMillis = request.expiresAtMillis,
            )
        }
    }
}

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
