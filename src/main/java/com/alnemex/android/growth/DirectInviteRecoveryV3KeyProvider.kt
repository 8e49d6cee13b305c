/*
 * Supplies the recovery key, either by lookup or by creating it when absent.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3KeyProvider {
    fun lookup(): DirectInviteRecoveryV3KeyLookup
    fun createIfAbsent(): DirectInviteRecoveryV3KeyCreation
}
