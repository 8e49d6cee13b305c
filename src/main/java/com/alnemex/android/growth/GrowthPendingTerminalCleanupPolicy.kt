/*
 * Maps a GrowthPendingInviteCasResult and the flag for dismissal this session to the two cleanup
 * flags.
 */
package com.alnemex.android.growth

object GrowthPendingTerminalCleanupPolicy {
    fun resolve(
        result: GrowthPendingInviteCasResult,
        dismissedThisSession: Boolean,
    ): GrowthPendingTerminalCleanupPresentation = when (result) {
        // Applied drops the in-memory invite only if it was dismissed this session.
        GrowthPendingInviteCasResult.Applied -> GrowthPendingTerminalCleanupPresentation(
            removePendingFromMemory = dismissedThisSession,
            revealTerminalForRetry = false,
        )

        // Stale leaves both flags false, whatever the dismissal flag.
        GrowthPendingInviteCasResult.Stale -> GrowthPendingTerminalCleanupPresentation(
            removePendingFromMemory = false,
            revealTerminalForRetry = false,
        )

        // Unavailable keeps the invite and, if it was dismissed, shows the terminal state again so
        // it can be retried.
        GrowthPendingInviteCasResult.Unavailable -> GrowthPendingTerminalCleanupPresentation(
            removePendingFromMemory = false,
            revealTerminalForRetry = dismissedThisSession,
        )
    }
}
