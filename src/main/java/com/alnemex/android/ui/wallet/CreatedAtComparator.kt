/*
 * Orders timeline payload rows by their creation time in milliseconds, with earliest first.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePayloadPresentationEntity

private class CreatedAtComparator : Comparator<TimelinePayloadPresentationEntity> {
    /**
     * Equal timestamps return zero, so this comparator cannot break ties by itself.
     */
    override fun compare(
        left: TimelinePayloadPresentationEntity,
        right: TimelinePayloadPresentationEntity,
    ): Int = compareValues(left.createdAtMillis, right.createdAtMillis)
}
