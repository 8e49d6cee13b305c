/*
 * Contract for deriving byte-array lookup tags. Each tag is scoped by a wallet root id and
 * combined with one further key: a contract id, a status, an artifact id, or a network plus
 * outpoint.
 */
package com.alnemex.android.wallet.programmablebackup

/** Derives lookup tags for programmable backup material. */
interface ProgrammableBackupMaterialLookupTagger {
    fun walletRootTag(walletRootId: String): ByteArray

    fun contractTag(
        walletRootId: String,
        contractId: String,
    ): ByteArray

    fun statusTag(
        walletRootId: String,
        status: String,
    ): ByteArray

    fun artifactTag(
        walletRootId: String,
        artifactId: String,
    ): ByteArray

    fun outpointTag(
        walletRootId: String,
        network: ProgrammableBackupMaterialNetwork,
        outpoint: ProgrammableBackupOutpoint,
    ): ByteArray
}
