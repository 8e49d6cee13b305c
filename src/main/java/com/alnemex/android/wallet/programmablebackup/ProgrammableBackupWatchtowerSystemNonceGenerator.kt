/*
 * The default nonce source, which fills a fresh buffer from SecureRandom on every call.
 */
package com.alnemex.android.wallet.programmablebackup

import java.security.SecureRandom

class ProgrammableBackupWatchtowerSystemNonceGenerator(
    private val random: SecureRandom = SecureRandom(),
) : ProgrammableBackupWatchtowerRequestNonceGenerator {
    override fun nonceHex(): String {
        // A 16-byte buffer gives 128 random bits.
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Negative bytes format unsigned, so -1 becomes "ff". The result is always 32 lowercase
        // hex characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
