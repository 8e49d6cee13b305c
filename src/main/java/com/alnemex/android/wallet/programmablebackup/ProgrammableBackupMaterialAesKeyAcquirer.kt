package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

internal interface ProgrammableBackupMaterialAesKeyAcquirer {
    /**
     * createIfAbsent decides whether a missing key may be created.
     */
    fun acquire(createIfAbsent: Boolean): SecretKey
}
