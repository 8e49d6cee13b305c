/*
 * Decides whether a cached contact invite may be handed out again instead of creating a new one.
 * The validator defaults to the contact-scan check, and callers can replace it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode

internal object ContactInviteActionCachePolicy {
    private const val minimumReusableLifetimeMillis = 60_000L

    fun canReuse(
        requestedMode: ContactInviteV2Mode,
        invite: ContactInviteV2,
        nowMillis: Long,
        contractValidator: (ContactInviteV2, Long) -> Boolean = { candidate, wallClockMillis ->
            candidate.isValidForContactScan(wallClockMillis)
        },
    ): Boolean {
        // Only a public invite, requested in public mode, that passes the validator and has not
        // expired can qualify.
        if (
            requestedMode != ContactInviteV2Mode.Public ||
            invite.mode != ContactInviteV2Mode.Public ||
            !contractValidator(invite, nowMillis) ||
            invite.isExpired(nowMillis)
        ) {
            return false
        }

        // An invite with no expiry is always reusable. Otherwise it needs more than 60 seconds
        // left, so expiry at now + 60_000 is rejected and now + 60_001 is accepted.
        val expiresAtMillis = invite.expiresAtMillis ?: return true
        return expiresAtMillis > nowMillis &&
            expiresAtMillis - nowMillis > minimumReusableLifetimeMillis
    }
}
