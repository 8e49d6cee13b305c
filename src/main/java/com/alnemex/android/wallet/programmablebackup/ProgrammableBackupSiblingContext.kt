/*
 * Holds a backup's identifying fields and turns them into validated, fixed-order UTF-8 JSON bytes
 * through the contract object.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupSiblingContext internal constructor(
    val backupId: String,
    val sectionSchemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val exportedAtMillis: Long,
) {
    fun canonicalBytes(): ByteArray =
        ProgrammableBackupSiblingContract.canonicalContextBytes(this)
}
