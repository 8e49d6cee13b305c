/*
 * Result of an avatar media reference lookup: a payload, nothing, or a retry delay in
 * milliseconds.
 */
package com.alnemex.android.profile

internal sealed interface AvatarMediaReferenceResult {
    data class Available(val payload: String) : AvatarMediaReferenceResult
    data object Unavailable : AvatarMediaReferenceResult
    data class RateLimited(val retryAfterMillis: Long) : AvatarMediaReferenceResult
}
