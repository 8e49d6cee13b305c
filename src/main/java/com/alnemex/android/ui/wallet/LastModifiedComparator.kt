package com.alnemex.android.ui.wallet

import java.io.File

/**
 * Orders files from the oldest to the newest modification time.
 */
class LastModifiedComparator : kotlin.Comparator<File> {
    /**
     * lastModified returns 0 for missing or unreadable files, so those sort first.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(a.lastModified(), b.lastModified())
}
