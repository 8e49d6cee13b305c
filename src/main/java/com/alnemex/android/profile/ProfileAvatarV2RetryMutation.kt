/*
 * Bundles an updated retry job with its superseded request id and revision-advance flag.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2RetryMutation(
    val job: ProfileAvatarV2RetryJob,
    val supersededOpenRequestId: String?,
    val desiredRevisionAdvanced: Boolean
)
