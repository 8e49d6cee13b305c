/*
 * Supplies the secret key for journal encryption; key() may throw KeyStoreException.
 */
package com.alnemex.android.wallet.kns

import java.security.KeyStoreException

import javax.crypto.SecretKey

interface WalletKnsMediaUploadJournalSecretKeyProvider {
    @Throws(KeyStoreException::class)
    fun key(): SecretKey
}
