/*
 * Runs the join operation inside a Room transaction on the use case's database, so its writes
 * commit together or roll back if it throws.
 */
package com.alnemex.android.chat

import androidx.room.withTransaction
import com.alnemex.android.db.GroupConversationEntity

internal suspend fun withGroupJoinTransaction(
    groupMessagingUseCase: GroupMessagingUseCase,
    operation: suspend () -> GroupConversationEntity
): GroupConversationEntity =
    groupMessagingUseCase.database.withTransaction {
        operation()
    }
