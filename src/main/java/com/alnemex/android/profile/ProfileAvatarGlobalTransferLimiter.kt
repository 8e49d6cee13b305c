package com.alnemex.android.profile

/**
 * Process-wide limiter for avatar transfers, allowing at most two at a time.
 */
object ProfileAvatarGlobalTransferLimiter {
    /**
     * One shared instance, so every caller in the process draws from the same two permits.
     */
    private val limiter = ProfileAvatarTransferLimiter(2)

    suspend fun <T> withPermit(block: suspend () -> T): T = limiter.withPermit(block)
}
