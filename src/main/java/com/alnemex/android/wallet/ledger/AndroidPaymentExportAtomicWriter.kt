/*
 * Writes a file atomically using AtomicFile. The bytes are synced to disk before the write is
 * committed, and any failure rolls the file back before the error is rethrown.
 */
package com.alnemex.android.wallet.ledger

import android.util.AtomicFile
import java.io.File

object AndroidPaymentExportAtomicWriter : PaymentExportAtomicWriter {
    override fun write(file: File, bytes: ByteArray) {
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (throwable: Throwable) {
            atomicFile.failWrite(output)
            throw throwable
        }
    }
}
