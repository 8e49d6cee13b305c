/*
 * Lists the two networks a bundle may name, each with its wire string. fromWireValue returns null
 * for any other string, and decode rejects that null.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupMaterialNetwork(
    val wireValue: String,
) {
    DEVNET("devnet"),
    TESTNET_10("testnet-10"),
    ;

    companion object {
        fun fromWireValue(value: String): ProgrammableBackupMaterialNetwork? =
            entries.firstOrNull { it.wireValue == value }
    }
}
