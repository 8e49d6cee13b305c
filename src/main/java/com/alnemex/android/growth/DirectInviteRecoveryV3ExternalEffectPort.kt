/*
 * Performs an external effect for a source and reports how it ended.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3ExternalEffectPort {
    fun perform(
        source: DirectInviteRecoveryV3EffectSource
    ): DirectInviteRecoveryV3ExternalEffectResult
}
