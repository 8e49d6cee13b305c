/*
 * Holds one contact's identity-rotation state and checks that its fields agree with each other
 * before the state is used. validatedOrNull applies the field checks and the status-dependent
 * checks, returning this same instance when all hold and null otherwise. inboundIdentityAddresses
 * calls it first and throws a StateConflict rotation exception when the state is invalid or the
 * time is not positive. It then returns the current address, plus the previous address while an
 * unexpired grace window is open.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.KaspaAddress
import java.util.Locale
import java.util.UUID

data class WalletIdentityContactState(
    val stableContactId: String,
    val network: CoreNetwork,
    val sequence: Long,
    val currentIdentityAddress: String,
    val currentIdentityPublicKeyHex: String,
    val previousIdentityAddress: String?,
    val previousIdentityPublicKeyHex: String?,
    val activeRotationId: String?,
    val lastRotationId: String?,
    val graceUntilMillis: Long?,
    val status: WalletIdentityContactStatus,
    val revokedIdentityAddresses: List<String>,
) {
    fun validatedOrNull(): WalletIdentityContactState? {
        // The ID passes only if it parses as a UUID whose lowercased string form equals the stored
        // text exactly, so an uppercase spelling fails; a parse failure gives null, which never
        // equals the ID.
        val canonicalContact = runCatching {
            UUID.fromString(stableContactId)
        }.getOrNull()?.toString()?.lowercase(Locale.US) == stableContactId
        val validCurrent = WalletIdentityRotationCodec.validIdentity(
            currentIdentityAddress,
            currentIdentityPublicKeyHex,
            network,
        )
        val revoked = revokedIdentityAddresses
        // The revoked list may hold at most 64 entries with no duplicates. Each entry must already
        // be trimmed and lowercase and must decode through KaspaAddress.decode, so " Addr" or
        // "ADDR" fails.
        if (
            !canonicalContact ||
            sequence < 0L ||
            !validCurrent ||
            revoked.size > 64 ||
            revoked.toSet().size != revoked.size ||
            revoked.any { address ->
                address != address.trim().lowercase(Locale.US) ||
                    KaspaAddress.decode(address) == null
            }
        ) return null
        // The previous address and previous key must be present together or absent together.
        if ((previousIdentityAddress == null) != (previousIdentityPublicKeyHex == null)) return null
        // A present previous identity must itself be valid on this network and must differ from
        // the current address.
        if (
            previousIdentityAddress != null &&
            previousIdentityPublicKeyHex != null &&
            (!WalletIdentityRotationCodec.validIdentity(
                previousIdentityAddress,
                previousIdentityPublicKeyHex,
                network,
            ) || previousIdentityAddress == currentIdentityAddress)
        ) return null
        // Grace needs a previous identity, an active rotation ID and a positive deadline. Every
        // other status needs all four of those fields null, so Current with graceUntilMillis = 5
        // is rejected. lastRotationId is not checked for any status.
        val graceValid = when (status) {
            WalletIdentityContactStatus.Grace ->
                previousIdentityAddress != null &&
                    activeRotationId != null &&
                    graceUntilMillis != null &&
                    graceUntilMillis > 0L
            WalletIdentityContactStatus.Current,
            WalletIdentityContactStatus.RolledBack,
            WalletIdentityContactStatus.Revoked ->
                previousIdentityAddress == null &&
                    previousIdentityPublicKeyHex == null &&
                    activeRotationId == null &&
                    graceUntilMillis == null
        }
        return if (
            graceValid
        ) {
            this
        } else {
            null
        }
    }

    fun inboundIdentityAddresses(nowMillis: Long): List<String> {
        // Invalid state and a non-positive clock both fail with the same StateConflict error.
        if (validatedOrNull() == null || nowMillis <= 0L) {
            throw WalletIdentityRotationException(WalletIdentityRotationFailure.StateConflict)
        }
        // The deadline is inclusive. With graceUntilMillis = 1000, a call at 1000 returns both
        // addresses and a call at 1001 returns only the current one, even though the status is
        // still Grace.
        return if (
            status == WalletIdentityContactStatus.Grace &&
            previousIdentityAddress != null &&
            graceUntilMillis != null &&
            nowMillis <= graceUntilMillis
        ) {
            listOf(currentIdentityAddress, previousIdentityAddress)
        } else {
            listOf(currentIdentityAddress)
        }
    }
}
