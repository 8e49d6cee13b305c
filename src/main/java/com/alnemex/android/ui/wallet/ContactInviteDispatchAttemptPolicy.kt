/*
 * Derives a dispatch id that is the same every time for one admission of an invite. The same
 * trimmed invite id, lowercased owner and epoch always give the same id.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

internal object ContactInviteDispatchAttemptPolicy {
    fun chainDispatchId(
        inviteId: String,
        ownerAddress: String,
        admissionEpochMillis: Long
    ): String {
        val normalizedInviteId = inviteId.trim()
        check(normalizedInviteId.isNotEmpty()) { "contact_invite_attempt_id_missing" }
        val normalizedOwner = ownerAddress.trim().lowercase(Locale.US)
        check(normalizedOwner.isNotEmpty()) { "contact_invite_attempt_owner_missing" }
        // Blank ids and owners fail check, while a non-positive epoch fails require.
        require(admissionEpochMillis > 0L) { "contact_invite_attempt_epoch_invalid" }
        val key =
            "ALNEMEX_CONTACT_INVITE_CHAIN_ATTEMPT_IDEMPOTENCY_V1\n" +
                "$normalizedInviteId\n" +
                "$normalizedOwner\n" +
                admissionEpochMillis.toString()
        // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the id is the same in every
        // process. Editing any line of the key changes every id.
        return "contact_invite_attempt_${UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8))}"
    }
}
