/*
 * Wraps another message comparator and compares ids only when that comparator reports a tie, so
 * messages with distinct ids never compare as equal.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

class IdTiebreakComparator(
    private val thenBy: Comparator<GroupMessageEntity>,
) : Comparator<GroupMessageEntity> {
    override fun compare(left: GroupMessageEntity, right: GroupMessageEntity): Int {
        val result = thenBy.compare(left, right)
        return if (result != 0) result else compareValues(left.id, right.id)
    }
}
