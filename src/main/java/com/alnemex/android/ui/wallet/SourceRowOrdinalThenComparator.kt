/*
 * Wraps another comparator over timeline payload rows and breaks its ties with each row's source
 * row ordinal.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity

private class SourceRowOrdinalThenComparator(
    private val previous: Comparator<TimelinePayloadPresentationEntity>,
) : Comparator<TimelinePayloadPresentationEntity> {
    override fun compare(
        left: TimelinePayloadPresentationEntity,
        right: TimelinePayloadPresentationEntity,
    ): Int {
        val compared = previous.compare(left, right)
        // For example, if two rows have equal creation times under the wrapped comparator and
        // ordinals 3 and 5, the result is negative, so ordinal 3 sorts first.
        return if (compared != 0) compared else compareValues(left.sourceRowOrdinal, right.sourceRowOrdinal)
    }
}
