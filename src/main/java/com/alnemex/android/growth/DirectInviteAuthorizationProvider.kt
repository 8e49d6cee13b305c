package com.alnemex.android.growth

/**
 * Synchronously supplies existing account material for a single direct-invite operation.
 */
internal fun interface DirectInviteAuthorizationProvider {
    /**
     * Runs synchronously once per operation, using the caller's clock.
     */
    fun current(nowMillis: Long): DirectInviteAuthorizationSnapshot
}
