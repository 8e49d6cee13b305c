/*
 * Supplies the secret key for payment exports, may throw keystore errors, and lets the caller say
 * whether creation is allowed.
 */
package com.alnemex.android.wallet.ledger

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableEntryException
import javax.crypto.SecretKey

internal fun interface PaymentExportSecretKeyProvider {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun key(allowCreation: Boolean): SecretKey?
}
