package com.alnemex.android.fast

import java.io.Closeable

/**
 * Held while a finalization step runs; isCurrent reports whether the authority it was taken under
 * still holds.
 */
interface FastLocalFinalizationOperationPin : Closeable {
    suspend fun isCurrent(): Boolean
}
