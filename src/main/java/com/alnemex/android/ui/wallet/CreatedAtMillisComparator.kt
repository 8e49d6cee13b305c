/*
 * Orders group messages by creation time alone, ascending, so messages with equal timestamps
 * compare as equal.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

class CreatedAtMillisComparator : Comparator<GroupMessageEntity> {
    override fun compare(left: GroupMessageEntity, right: GroupMessageEntity): Int {
        return compareValues(left.createdAtMillis, right.createdAtMillis)
    }
}
