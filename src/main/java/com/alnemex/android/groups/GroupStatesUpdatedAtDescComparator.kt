/*
 * Orders local group states by updatedAtMillis, most recently updated first.
 */
package com.alnemex.android.groups

import java.util.Comparator

internal class GroupStatesUpdatedAtDescComparator : Comparator<GroupsFastFeedLocalGroupState> {
    /**
     * Swapping the operands reverses the ascending Long order.
     */
    override fun compare(
        left: GroupsFastFeedLocalGroupState,
        right: GroupsFastFeedLocalGroupState
    ): Int = right.updatedAtMillis.compareTo(left.updatedAtMillis)
}
