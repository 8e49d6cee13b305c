/*
 * Admits an owner's bitmaps all at once or not at all: nothing is recorded unless both the owner
 * limit and the byte budget allow every newly seen bitmap.
 */
package com.alnemex.android.db

import android.graphics.Bitmap

import java.util.IdentityHashMap

// Bounds the decoded bitmap bytes and the number of owners that may be retained.
// The same allocation is never charged twice; bitmaps are deduplicated by identity,
// not by conventional `equals`.
internal class SqlPresentationDecodedSnapshotBudget(
    private val maximumBytes: Long = 24L * 1024L * 1024L,
    private val maximumOwners: Int = 32,
) {
    private val owners = mutableSetOf<String>()
    private val allocations = IdentityHashMap<Bitmap, Unit>()
    var retainedBytes: Long = 0L
        private set
    val retainedOwnerCount: Int get() = owners.size

    fun admit(ownerId: String, bitmaps: Collection<SqlCompactBitmap?>): Boolean {
        // A blank or whitespace-only owner id is rejected; other ids are trimmed, so " a " and "a"
        // share one slot.
        val owner = ownerId.trim().ifEmpty { return false }
        val candidates = bitmaps.mapNotNull { it?.bitmap }
            .distinctByIdentity()
        if (candidates.isEmpty()) return false
        // An owner that is already held passes even when the owner limit is full, and a negative
        // limit acts as zero.
        if (owner !in owners && owners.size >= maximumOwners.coerceAtLeast(0)) return false

        val newAllocations = candidates.filterNot(allocations::containsKey)
        val requestedBytes = newAllocations.fold(0L) { total, bitmap ->
            total + bitmap.allocationByteCount.coerceAtLeast(0)
        }
        // With a 24 MiB limit and 20 MiB held, two new 3 MiB bitmaps ask for 6 MiB against 4 MiB
        // left and are refused.
        if (requestedBytes > maximumBytes.coerceAtLeast(0) - retainedBytes) return false

        owners += owner
        newAllocations.forEach { allocations[it] = Unit }
        retainedBytes += requestedBytes
        return true
    }

    private fun List<Bitmap>.distinctByIdentity(): List<Bitmap> {
        val seen = IdentityHashMap<Bitmap, Unit>()
        // put returns null only the first time an instance is seen, so the first copy is kept and
        // order is preserved.
        return filterTo(mutableListOf()) { seen.put(it, Unit) == null }
    }
}
