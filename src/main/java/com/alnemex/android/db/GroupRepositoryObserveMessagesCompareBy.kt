/*
 * Compares group messages solely by creation timestamp, ascending; equal timestamps compare as
 * equal.
 */
package com.alnemex.android.db

class GroupRepositoryObserveMessagesCompareBy : Comparator<GroupMessageEntity> {
    override fun compare(left: GroupMessageEntity, right: GroupMessageEntity): Int {
        return compareValues(left.createdAtMillis, right.createdAtMillis)
    }
}
