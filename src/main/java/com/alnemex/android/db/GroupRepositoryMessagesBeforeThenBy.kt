/*
 * Wraps another message comparator and breaks its ties by ascending message id, so only equal-id
 * pairs compare equal.
 */
package com.alnemex.android.db

class GroupRepositoryMessagesBeforeThenBy(private val thenBy: Comparator<GroupMessageEntity>) : Comparator<GroupMessageEntity> {
    override fun compare(left: GroupMessageEntity, right: GroupMessageEntity): Int {
        val primary = thenBy.compare(left, right)
        if (primary != 0) return primary

        return compareValues(left.id, right.id)
    }
}
