/*
 * Orders group messages by creation time in milliseconds, earliest first, with no tiebreak.
 */
package com.alnemex.android.db

class GroupRepositoryMessagesBeforeCompareBy : Comparator<GroupMessageEntity> {
    override fun compare(left: GroupMessageEntity, right: GroupMessageEntity): Int {
        return compareValues(left.createdAtMillis, right.createdAtMillis)
    }
}
