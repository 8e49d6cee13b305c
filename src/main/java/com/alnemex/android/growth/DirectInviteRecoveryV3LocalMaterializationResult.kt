/*
 * Models five local write outcomes: two carry a conversation id, for a new or an existing
 * conversation, and three carry nothing.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3LocalMaterializationResult {
    /**
     * Materialized and AlreadyExists are plain classes, so two instances are equal only if they
     * are the same object, even with the same conversationId.
     */
    class Materialized(val conversationId: String) : DirectInviteRecoveryV3LocalMaterializationResult
    class AlreadyExists(val conversationId: String) : DirectInviteRecoveryV3LocalMaterializationResult
    data object GuardRejected : DirectInviteRecoveryV3LocalMaterializationResult
    data object Conflict : DirectInviteRecoveryV3LocalMaterializationResult
    data object Failed : DirectInviteRecoveryV3LocalMaterializationResult
}
