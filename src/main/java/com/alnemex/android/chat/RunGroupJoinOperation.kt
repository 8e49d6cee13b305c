/*
 * Calls the join operation once and returns its group conversation entity unchanged.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity

internal suspend fun runGroupJoinOperation(
    operation: suspend () -> GroupConversationEntity
): GroupConversationEntity = operation()
