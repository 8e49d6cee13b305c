/*
 * Launch carries an accepted payload; Unavailable covers disabled sharing or rejected copy.
 */
package com.alnemex.android.growth

sealed interface GrowthGeneralInviteShareDecision {
    data class Launch(val payload: GrowthGeneralInviteSharePayload) : GrowthGeneralInviteShareDecision
    data object Unavailable : GrowthGeneralInviteShareDecision
}
