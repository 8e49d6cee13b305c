/*
 * Picks the newest backup candidate by modification time. Ties are broken by display name, then
 * URI string. Returns null for an empty input.
 */
package com.alnemex.android.backup

internal object AlneMexBackupFreshnessPolicy {
    fun newest(candidates: Iterable<AlneMexBackupCandidate>): AlneMexBackupCandidate? {
        return candidates.maxWithOrNull(
            compareBy<AlneMexBackupCandidate> { it.modifiedAtMillis }
                .thenBy { it.displayName }
                .thenBy { it.uri.toString() },
        )
    }
}
