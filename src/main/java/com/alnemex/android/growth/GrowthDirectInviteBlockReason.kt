package com.alnemex.android.growth

/**
 * Reason a direct invite is blocked by the local invite gate evaluation.
 */
enum class GrowthDirectInviteBlockReason {
    BuildDisabled,
    RuntimeMissing,
    RuntimeUnavailable,
    RuntimeExpired,
    RuntimeInvalid,
    /**
     * Reported only when rollout, master and child gates all pass but the build is below minimum.
     */
    BuildTooOld,
    RolloutExcluded,
    MasterDisabled,
    ChildDisabled,
}
