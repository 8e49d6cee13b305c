/*
 * A single-method interface that supplies a nonce as a hex string. A lambda can implement it.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupWatchtowerRequestNonceGenerator {
    fun nonceHex(): String
}
