/*
 * Obtains a SecretKey; createIfAbsent tells implementations whether creating one is allowed.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

interface ProgrammableBackupMaterialAesKeyAcquirer {
    fun acquire(createIfAbsent: Boolean): SecretKey
}
