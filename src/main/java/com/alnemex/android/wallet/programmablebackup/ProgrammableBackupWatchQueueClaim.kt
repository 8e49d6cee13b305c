/*
 * Pairs a claimed queue entry with its token bytes.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupWatchQueueClaim internal constructor(
    val entry: ProgrammableBackupWatchQueueEntry,
    token: ByteArray
) {
    /**
     * The token is stored as a private copy, and token() hands out a new copy on each call, so
     * callers cannot change the stored bytes.
     */
    private val tokenValue = token.copyOf()

    fun token(): ByteArray = tokenValue.copyOf()
}
