/*
 * Classifies a pending invite against the current clock. Every failed structural or temporal check
 * returns FutureOrInvalid rather than Expired, so a malformed or future-dated invite is never
 * reported as merely expired.
 */
package com.alnemex.android.growth

object GrowthPendingInviteClockPolicy {
    fun state(pending: GrowthPendingInvite, nowMillis: Long): GrowthPendingInviteTemporalState {
        if (nowMillis <= 0L || pending.schemaVersion != 1) return GrowthPendingInviteTemporalState.FutureOrInvalid
        if (pending.trustedHost != "invite-host.example") return GrowthPendingInviteTemporalState.FutureOrInvalid
        // Rebuilds the canonical link from the stored host and slug, and rejects the invite when
        // that link does not parse.
        if (GrowthDirectInviteLink.parse("https://${pending.trustedHost}/d/v1/${pending.opaqueSlug}") == null) return GrowthPendingInviteTemporalState.FutureOrInvalid
        // A receive time later than now, as after the clock moves backwards, counts as invalid,
        // not expired.
        if (pending.receivedAtMillis <= 0L || pending.receivedAtMillis > nowMillis) return GrowthPendingInviteTemporalState.FutureOrInvalid
        if (pending.localExpiresAtMillis <= pending.receivedAtMillis) return GrowthPendingInviteTemporalState.FutureOrInvalid
        // Local retention is capped at seven days.
        if (pending.localExpiresAtMillis - pending.receivedAtMillis > 604_800_000L) return GrowthPendingInviteTemporalState.FutureOrInvalid
        // Expiry is inclusive: nowMillis equal to localExpiresAtMillis already yields Expired.
        return if (nowMillis >= pending.localExpiresAtMillis) {
            GrowthPendingInviteTemporalState.Expired
        } else {
            GrowthPendingInviteTemporalState.Valid
        }
    }
}
