/*
 * Checks an ownership proof by passing the public key, message and signature hex strings to the
 * native core's personal-message verifier and returning its boolean result unchanged.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.core.NativeAlneMexCore

class PaymentExportCoreOwnershipVerifier : PaymentExportOwnershipVerifier {
    override fun verify(publicKeyHex: String, message: String, signatureHex: String): Boolean =
        NativeAlneMexCore.verifyKaspaPersonalMessage(publicKeyHex, message, signatureHex)
}
