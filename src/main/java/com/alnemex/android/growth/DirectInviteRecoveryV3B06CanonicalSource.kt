/*
 * Turns a pending invite into canonical JSON bytes plus their SHA-256 hex digest, and can later
 * check that the held record still reproduces both. The private constructor makes canonicalize the
 * only way to build one, and it returns null on a wrong schema, host, timing or link. The bytes
 * are copied on the way in and out, so callers cannot change the frozen copy.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

class DirectInviteRecoveryV3B06CanonicalSource private constructor(
    val record: GrowthPendingInvite,
    canonicalBytes: ByteArray,
    val sourceSha256: String,
) {
    private val frozenCanonicalBytes = canonicalBytes.copyOf()

    fun canonicalBytes(): ByteArray = frozenCanonicalBytes.copyOf()

    fun isValid(): Boolean {
        // Re-runs canonicalization on the held record, so the instance is invalid if the record no
        // longer passes the checks or its bytes or digest differ.
        val replayed = canonicalize(record) ?: return false
        return sourceSha256 == replayed.sourceSha256 &&
            frozenCanonicalBytes.contentEquals(replayed.frozenCanonicalBytes)
    }

    companion object {
        private const val TRUSTED_HOST = "invite-host.example"

        fun canonicalize(
            pending: GrowthPendingInvite,
        ): DirectInviteRecoveryV3B06CanonicalSource? {
            if (pending.schemaVersion != 1 || pending.trustedHost != TRUSTED_HOST) {
                return null
            }
            // Expiry must lie after receipt and at most 7 days later.
            if (pending.receivedAtMillis <= 0 ||
                pending.localExpiresAtMillis <= pending.receivedAtMillis ||
                pending.localExpiresAtMillis - pending.receivedAtMillis > 604_800_000L
            ) {
                // For example, a receipt at 1_000 with expiry at 604_801_001 lands here because
                // the gap is one over 604_800_000 ms (7 × 24 × 3600 × 1000), while 604_801_000
                // passes.
                return null
            }
            // Builds a link from host and slug and parses it back; host and slug must survive the
            // round trip, so a slug the parser refuses or alters fails.
            val parsed = GrowthDirectInviteLink.parse(
                "https://${pending.trustedHost}/d/v1/${pending.opaqueSlug}",
            ) ?: return null
            if (parsed.trustedHost != pending.trustedHost ||
                parsed.opaqueSlug != pending.opaqueSlug
            ) {
                return null
            }
            // Keys are listed in alphabetical order; changing a name or value here changes the
            // bytes and digest made for the same record.
            val bytes = DirectInviteRecoveryV3CanonicalJson.encode(
                DirectInviteRecoveryV3CanonicalJson.objectValue(
                    "local_expires_at_millis" to DirectInviteRecoveryV3JsonLong(pending.localExpiresAtMillis),
                    "opaque_slug" to DirectInviteRecoveryV3JsonString(pending.opaqueSlug),
                    "received_at_millis" to DirectInviteRecoveryV3JsonLong(pending.receivedAtMillis),
                    "schema_version" to DirectInviteRecoveryV3JsonLong(pending.schemaVersion.toLong()),
                    "trusted_host" to DirectInviteRecoveryV3JsonString(pending.trustedHost),
                ),
            )
            return DirectInviteRecoveryV3B06CanonicalSource(
                record = pending,
                canonicalBytes = bytes,
                sourceSha256 = sha256(bytes),
            )
        }

        /**
         * Two lowercase hex digits per byte give 64 characters; the 0xff mask keeps negative bytes
         * from printing sign-extended.
         */
        private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }
}
