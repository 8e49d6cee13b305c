/*
 * Internal single-method source of a SecretKey, taking no arguments and usable as a lambda.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

internal fun interface ProgrammableBackupMaterialHmacKeyProvider {
    fun getOrCreateKey(): SecretKey
}
