package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity

/**
 * Orders messages by createdAtMillis, oldest first; equal timestamps compare as 0.
 */
private class CreatedAtMillisComparator : Comparator<GroupMessageEntity> {
    override fun compare(a: GroupMessageEntity, b: GroupMessageEntity): Int = compareValues(a.createdAtMillis, b.createdAtMillis)
}
