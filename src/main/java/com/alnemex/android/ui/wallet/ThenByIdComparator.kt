/*
 * Breaks ties in a given message ordering by message id, so messages that the wrapped comparator
 * finds equal still get a fixed order.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

private class ThenByIdComparator(private val previous: Comparator<GroupMessageEntity>) : Comparator<GroupMessageEntity> {
    override fun compare(a: GroupMessageEntity, b: GroupMessageEntity): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(a.id, b.id)
    }
}
