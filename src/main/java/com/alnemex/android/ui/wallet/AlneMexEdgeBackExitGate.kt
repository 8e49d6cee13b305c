/*
 * Issues increasing tokens so only the most recently begun exit can complete or be cancelled; each
 * begin() supersedes earlier tokens.
 */
package com.alnemex.android.ui.wallet

internal class AlneMexEdgeBackExitGate {
    /**
     * Null when no exit is pending.
     */
    private var activeToken: Long? = null
    private var nextToken: Long = 0

    fun begin(): Long {
        nextToken += 1L
        activeToken = nextToken
        return nextToken
    }

    fun claimCompletion(token: Long): Boolean {
        if (activeToken != token) return false
        activeToken = null
        return true
    }

    fun cancel() {
        activeToken = null
    }

    fun cancelIfActive(token: Long): Boolean {
        if (activeToken != token) return false
        activeToken = null
        return true
    }
}
