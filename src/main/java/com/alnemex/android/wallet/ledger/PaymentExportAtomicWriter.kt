/*
 * Writes bytes to a file and reports failure as IOException, which the store maps to a storage
 * failure.
 */
package com.alnemex.android.wallet.ledger

import java.io.File
import java.io.IOException

internal fun interface PaymentExportAtomicWriter {
    @Throws(IOException::class)
    fun write(file: File, bytes: ByteArray)
}
