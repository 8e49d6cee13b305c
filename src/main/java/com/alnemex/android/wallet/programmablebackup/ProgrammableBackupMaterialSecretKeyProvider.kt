/*
 * Supplies the SecretKey for backup material, creating one if needed.
 */
package com.alnemex.android.wallet.programmablebackup

import javax.crypto.SecretKey

fun interface ProgrammableBackupMaterialSecretKeyProvider {
    fun getOrCreateKey(): SecretKey
}
