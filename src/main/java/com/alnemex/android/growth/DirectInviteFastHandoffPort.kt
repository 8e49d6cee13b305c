/*
 * Sends a plan when available, suspending until a send result is returned.
 */
package com.alnemex.android.growth

internal interface DirectInviteFastHandoffPort {
    val available: Boolean

    suspend fun send(plan: DirectInviteFastHandoffPlan): DirectInviteFastHandoffSendResult
}
