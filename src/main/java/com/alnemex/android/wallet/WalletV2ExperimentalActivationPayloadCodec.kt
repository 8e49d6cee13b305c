/*
 * Declares a codec that seals a canonical JSON string for a root tag into a payload string and
 * opens it back. The @Throws list exposes the keystore, cipher, IO and JSON checked exceptions of
 * seal to Java callers. open declares none.
 */
package com.alnemex.android.wallet

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

/** Seals and opens the complete activation payload. */
interface WalletV2ExperimentalActivationPayloadCodec {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Takes canonical JSON text and returns the sealed form as a String, for the given rootTag.
     */
    fun seal(rootTag: String, canonicalJson: String): String

    fun open(rootTag: String, sealedPayload: String): String
}
