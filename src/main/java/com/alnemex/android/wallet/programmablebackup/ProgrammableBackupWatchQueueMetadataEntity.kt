/*
 * Single-row record of the queue's schema version, wrapped lookup key and two key-check values.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchQueueMetadataEntity(
    val singletonId: Int,
    val storageSchemaVersion: Int,
    val wrappedLookupKey: ByteArray,
    val hmacKeyCheck: ByteArray,
    val encryptedKeyCheck: ByteArray,
)
