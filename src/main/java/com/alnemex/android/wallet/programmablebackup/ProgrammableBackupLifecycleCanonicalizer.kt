/*
 * A single-method functional interface turning raw lifecycle bytes into a String, so a lambda can
 * implement it.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupLifecycleCanonicalizer {
    fun canonicalize(lifecycle: ByteArray): String
}
