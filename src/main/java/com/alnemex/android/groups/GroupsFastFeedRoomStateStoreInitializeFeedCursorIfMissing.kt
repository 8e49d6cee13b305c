/*
 * Inserts a group's feed cursor only when none exists, returning false if a row was already there
 * and throwing if the inserted row reads back different.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.AlneMexDatabase

private suspend fun initializeFeedCursorIfMissing(
    database: AlneMexDatabase,
    cursor: GroupsFastFeedCursor
): Boolean {
    // -1 means a cursor row already existed and nothing was inserted
    val inserted = database.groupFastFeedCursorDao().insertIgnore(cursor.toEntity())
    if (inserted == -1L) return false
    if (database.groupFastFeedCursorDao().get(cursor.groupId)?.toFeedCursor() != cursor) {
        throw IllegalStateException("Group Fast cursor initialization readback failed.")
    }
    return true
}
