/*
 * Supplies the secret key for pending reveal data, returning an existing key or creating one. The
 * @Throws list exposes the checked I/O, key store, algorithm, provider and certificate exceptions,
 * so Java callers must handle them.
 */
package com.alnemex.android.wallet.kns

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface WalletKnsPendingRevealSecretKeyProvider {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
    )
    fun getOrCreateKey(): SecretKey
}
