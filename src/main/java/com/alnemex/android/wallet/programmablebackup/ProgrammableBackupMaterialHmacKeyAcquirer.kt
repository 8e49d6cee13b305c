/*
 * Single-method source of a SecretKey; it passes a createIfAbsent flag to the implementation.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

fun interface ProgrammableBackupMaterialHmacKeyAcquirer {
    fun acquire(createIfAbsent: Boolean): SecretKey
}
