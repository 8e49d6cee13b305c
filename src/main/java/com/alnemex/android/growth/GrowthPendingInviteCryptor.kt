/*
 * Defines the encryption contract for pending-invite JSON: seal turns plain JSON into an envelope
 * string, and open and openForRecovery turn an envelope back into plain JSON. The @Throws lists
 * expose the javax.crypto and JSON failures as checked exceptions to Java callers.
 */
package com.alnemex.android.growth

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface GrowthPendingInviteCryptor {
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Only seal lists JSONException and BadPaddingException, and only seal omits the
     * corrupt-ciphertext exception.
     */
    fun seal(plainJson: String): String

    @Throws(
        GrowthPendingInviteCorruptCiphertextException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Lists GrowthPendingInviteCorruptCiphertextException where seal lists BadPaddingException and
     * JSONException.
     */
    fun open(envelopeJson: String): String

    @Throws(
        GrowthPendingInviteCorruptCiphertextException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Same signature and throws list as open, so callers pick the recovery path only by which
     * method they call.
     */
    fun openForRecovery(envelopeJson: String): String
}
