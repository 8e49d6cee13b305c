/*
 * Holds database bytes and optional wal bytes; clear zero-fills both arrays in place.
 */
package com.alnemex.android.wallet

internal data class AdvancedPersistentPackage(
    val database: ByteArray,
    val wal: ByteArray?,
) {
    fun clear() {
        database.fill(0)
        wal?.fill(0)
    }
}
