/*
 * Turns a signed contact invite into time-limited avatar-capability evidence for one wallet and
 * one peer. fromSignedInvite first checks that the wallet scope, expected peer, persisted contact
 * address and signed owner agree after trimming and lowercasing. It then runs
 * isSignedInviteContractValid, which checks the invite's fields, capability and route-alias lists,
 * timing window and owner key, and finally its signature through the supplied verifier. The
 * stateless private helpers are shared by both paths, and the same expiry helper both validates
 * the invite and sets the evidence's expiry. The evidence id is the SHA-256 of the invite's
 * canonical JSON including its signature.
 */
package com.alnemex.android.profile

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import java.security.MessageDigest
import java.util.Locale

object ProfileAvatarV2ContactCapabilityEvidenceFactory {
    /**
     * Tolerates an invite creation time up to 600,000 ms (10 minutes) ahead of the observation
     * clock.
     */
    private const val allowedClockSkewMillis = 10L * 60L * 1_000L
    /**
     * Live invites may span at most 900,000 ms (15 minutes) from creation to effective expiry.
     */
    private const val liveInviteMaximumTtlMillis = 15L * 60L * 1_000L
    /**
     * Matches 128 hex digits; uppercase passes this pattern but is rejected by the lowercase check
     * in the validator.
     */
    private val signaturePattern = Regex("^[0-9a-fA-F]{128}$")

    /**
     * Promote a fully verified signed contact-invite v2 into peer capability evidence.
     *
     * The persisted contact must agree with the signed owner address and the expected peer,
     * otherwise no evidence is produced.
     */
    fun fromSignedInvite(
        invite: ContactInviteV2,
        walletScope: String,
        expectedPeerAddress: String,
        persistedContact: ContactEntity,
        observedAtMillis: Long = System.currentTimeMillis(),
        verifier: ProfileAvatarV2ContactSignatureVerifier =
            NativeProfileAvatarV2ContactSignatureVerifier,
    ): ProfileAvatarV2AuthenticatedContactEvidence? {
        // A blank scope or peer after trimming yields no evidence rather than matching an empty
        // address.
        val scope = normalizedAddress(walletScope).takeIf(String::isNotEmpty) ?: return null
        val peer = normalizedAddress(expectedPeerAddress).takeIf(String::isNotEmpty) ?: return null
        val persistedAddress = normalizedAddress(persistedContact.address)
        val signedOwner = normalizedAddress(invite.ownerAddress)
        // All three addresses must equal the peer, and an invite whose owner is the wallet scope
        // itself is refused.
        if (signedOwner != peer || persistedAddress != peer || signedOwner == scope) return null
        // Passing true makes the profile_avatar_pull_v2 capability mandatory for promotion.
        if (!isSignedInviteContractValid(invite, observedAtMillis, true, verifier)) return null
        val expiresAtMillis =
            validatedEvidenceExpiry(
                invite.createdAtMillis,
                invite.expiresAtMillis,
                observedAtMillis,
            ) ?: return null
        return ProfileAvatarV2AuthenticatedContactEvidence(
            walletScope = scope,
            peerAddress = peer,
            evidenceIdSha256Hex = sha256Hex(invite.canonicalJson(includeSignature = true)),
            createdAtMillis = invite.createdAtMillis,
            expiresAtMillis = expiresAtMillis,
            source = ProfileAvatarV2AuthenticatedContactEvidenceSource.SignedInvite,
        )
    }

    /** Validates one immutable signed snapshot without comparing it to mutable local state. */
    fun isSignedInviteContractValid(
        invite: ContactInviteV2,
        observedAtMillis: Long,
        requireExactAvatarCapability: Boolean,
        verifier: ProfileAvatarV2ContactSignatureVerifier,
    ): Boolean {
        val ownerAddress = normalizedAddress(invite.ownerAddress).takeIf(String::isNotEmpty)
            ?: return false
        // The owner address must already be trimmed and lowercase, so a differently cased address
        // fails. inviteId must be non-empty, free of edge whitespace and control characters, and
        // at most 128 UTF-8 bytes; only Live invites may set autoAccept.
        if (invite.ownerAddress != ownerAddress ||
            invite.isExpired(observedAtMillis) ||
            invite.inviteId.isEmpty() ||
            invite.inviteId != invite.inviteId.trim() ||
            invite.inviteId.toByteArray(Charsets.UTF_8).size > 128 ||
            invite.inviteId.any(Char::isISOControl) ||
            !isSafeLegacyInboundDisplayName(invite.ownerDisplayName) ||
            (invite.mode != ContactInviteV2Mode.Live && invite.autoAccept)
        ) {
            return false
        }
        val capabilities =
            strictCanonicalValues(invite.capabilities, canonicalize = false)
                ?: return false
        if (requireExactAvatarCapability &&
            "profile_avatar_pull_v2" !in capabilities
        ) {
            return false
        }
        // Route aliases are lowercased and deduplicated, so "Inbox" and "inbox" together reject
        // the invite.
        val routeAliases =
            strictCanonicalValues(invite.routeAliases, canonicalize = true)
                ?: return false
        val inboxAlias =
            ContextualAliasPolicy.contactRequestInboxAlias(ownerAddress).takeIf(String::isNotBlank)
        val senderBaseAlias =
            ContextualAliasPolicy.modernReceiverBaseAlias(ownerAddress)?.takeIf(String::isNotBlank)
        // Required aliases are normalized the same way; blank or null ones are dropped, and if
        // none remain the following containment check passes.
        val requiredAliases =
            listOfNotNull(inboxAlias, senderBaseAlias).mapTo(hashSetOf()) { alias ->
                alias.trim().lowercase(Locale.US)
            }
        if (!requiredAliases.all(routeAliases::contains)) return false
        val expiresAtMillis =
            validatedEvidenceExpiry(
                invite.createdAtMillis,
                invite.expiresAtMillis,
                observedAtMillis,
            ) ?: return false
        // Example: created 1,000 with advertised expiry 901,001 gives 901,000 ms of lifetime, over
        // the 900,000 limit, so it fails; a Live invite without an advertised expiry always fails.
        if (invite.mode == ContactInviteV2Mode.Live &&
            (invite.expiresAtMillis == null ||
                expiresAtMillis - invite.createdAtMillis > liveInviteMaximumTtlMillis)
        ) {
            return false
        }
        // Only PubKey-type addresses yield a key; the hex of the decoded payload must equal
        // ownerIdentityPubkey exactly.
        val ownerPublicKey = verifiedAddressPublicKey(ownerAddress) ?: return false
        if (invite.ownerIdentityPubkey != ownerPublicKey) return false
        val signature = invite.signature ?: return false
        if (signature != signature.trim() ||
            signature != signature.lowercase(Locale.US) ||
            !signaturePattern.matches(signature)
        ) {
            return false
        }
        // The verifier runs last, only after every structural and timing check has passed.
        return verifier.verify(
            publicKeyHex = ownerPublicKey,
            message = invite.signableCanonicalJson(),
            signatureHex = signature,
        )
    }

    private fun isSafeLegacyInboundDisplayName(rawValue: String): Boolean {
        if (rawValue.isEmpty() ||
            rawValue != rawValue.trim() ||
            rawValue.toByteArray(Charsets.UTF_8).size > 512
        ) {
            return false
        }
        var index = 0
        while (index < rawValue.length) {
            val value = rawValue[index]
            // Rejects C0 controls (0 to 31), and DEL plus C1 controls (127 to 159).
            if (value.code in 0..31 || value.code in 127..159) return false
            // A high surrogate must be followed by a low one, and a lone low surrogate is rejected
            // below, so only complete pairs pass.
            if (value.isHighSurrogate()) {
                val next = rawValue.getOrNull(index + 1) ?: return false
                if (!next.isLowSurrogate()) return false
                index += 2
                continue
            }
            if (value.isLowSurrogate()) return false
            index += 1
        }
        return true
    }

    private fun validatedEvidenceExpiry(
        createdAtMillis: Long,
        advertisedExpiresAtMillis: Long?,
        observedAtMillis: Long,
    ): Long? {
        // 90 days is 7,776,000,000 ms; non-positive times, a creation older than that, or one more
        // than the skew ahead of observation give null.
        if (createdAtMillis <= 0 ||
            observedAtMillis <= 0 ||
            (observedAtMillis > createdAtMillis &&
                observedAtMillis - createdAtMillis > 90L * 24L * 60L * 60L * 1_000L) ||
            (createdAtMillis > observedAtMillis &&
                createdAtMillis - observedAtMillis > allowedClockSkewMillis)
        ) {
            return null
        }
        val maximumExpiry = safeAdd(createdAtMillis, 90L * 24L * 60L * 60L * 1_000L)
        // Example: created 1,000, observed 2,000, no advertised expiry gives 7,776,001,000; an
        // advertised 500 is at or before creation and yields null; later values are capped at the
        // 90-day bound.
        val expiresAtMillis =
            advertisedExpiresAtMillis?.also { value ->
                if (value <= createdAtMillis) return null
            }?.coerceAtMost(maximumExpiry) ?: maximumExpiry
        // Evidence already expired at observation time yields null.
        return expiresAtMillis.takeIf { value -> value > observedAtMillis }
    }

    private fun strictCanonicalValues(
        values: List<String>,
        canonicalize: Boolean,
    ): Set<String>? {
        // More than 64 entries is rejected; an empty list yields an empty set.
        if (values.size !in 0..64) return null
        val result = linkedSetOf<String>()
        for (rawValue in values) {
            val value = rawValue.takeIf(String::isNotEmpty) ?: return null
            if (value != value.trim() || value.toByteArray(Charsets.UTF_8).size > 128 ||
                value.any(Char::isISOControl)
            ) {
                return null
            }
            // A duplicate, compared after lowercasing when canonicalize is set, rejects the whole
            // list.
            if (!result.add(if (canonicalize) value.lowercase(Locale.US) else value)) return null
        }
        return result
    }

    private fun verifiedAddressPublicKey(address: String): String? {
        val decoded = KaspaAddress.decode(address) ?: return null
        return when (decoded.type) {
            KaspaAddressType.PubKey -> Hex.encode(decoded.payload)
            else -> null
        }
    }

    private fun normalizedAddress(value: String): String = value.trim().lowercase(Locale.US)

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xff) }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping; the check assumes a non-negative delta.
     */
    private fun safeAdd(value: Long, delta: Long): Long =
        if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta
}
