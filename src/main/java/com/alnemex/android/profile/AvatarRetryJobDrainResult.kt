/*
 * Outcomes reported when an avatar retry job is drained.
 */
package com.alnemex.android.profile

internal enum class AvatarRetryJobDrainResult {
    Processed,
    Skipped,
    OwnerStale,
}
