/*
 * Orders finalization handoffs so that those with no blocking fast message sort before those
 * blocked by one.
 */
package com.alnemex.android.fast

class FastLocalFinalizationCoordinatorBlockedFirstComparator : Comparator<FastLocalFinalizationHandoff> {
    /**
     * The Boolean false sorts before true, so any two unblocked or any two blocked handoffs
     * compare equal.
     */
    override fun compare(left: FastLocalFinalizationHandoff, right: FastLocalFinalizationHandoff): Int =
        compareValues(left.blockedByFastMessageId != null, right.blockedByFastMessageId != null)
}
