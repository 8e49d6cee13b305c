package com.alnemex.android.profile

/**
 * @property resumesDeferred Whether this trigger makes deferred retry state eligible again.
 * @property forcesImmediateRetry Whether this trigger forces an immediate retry attempt.
 */
enum class ProfileAvatarV2RetryTrigger(
    val resumesDeferred: Boolean,
    val forcesImmediateRetry: Boolean,
) {
    /**
     * Foreground neither resumes deferred state nor forces a retry. OwnerActivity resumes deferred
     * state but does not force an immediate attempt.
     */
    Foreground(resumesDeferred = false, forcesImmediateRetry = false),
    OwnerActivity(resumesDeferred = true, forcesImmediateRetry = false),
    ContactReactivated(resumesDeferred = true, forcesImmediateRetry = true),
    RestoreIntegrity(resumesDeferred = true, forcesImmediateRetry = true),
    UserRetry(resumesDeferred = true, forcesImmediateRetry = true),
}
