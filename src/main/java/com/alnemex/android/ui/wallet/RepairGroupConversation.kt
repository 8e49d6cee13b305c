/*
 * Runs three DAO repair calls for one group id, one after another: two on the group message DAO,
 * then one on the seen-event DAO.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.AlneMexDatabase

private suspend fun repairGroupConversation(database: AlneMexDatabase, group: GroupConversationEntity) {
    database.groupMessageDao().repairAcceptedOutboundGroupTxIds(group.groupId)
    database.groupMessageDao().dedupeByStableKeyForGroup(group.groupId)
    database.groupSeenEventDao().repairAcceptedTxIds(group.groupId)
}
