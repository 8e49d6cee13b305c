/*
 * Abstracts where a requested count of fresh bytes comes from, so callers can swap sources.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupSiblingEntropySource {
    fun nextBytes(byteCount: Int): ByteArray
}
