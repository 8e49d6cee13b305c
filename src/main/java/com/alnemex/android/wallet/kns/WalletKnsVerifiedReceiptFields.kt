/*
 * Pairs a verified media reference with the upload response built alongside it by
 * verifyReceiptFields, and hides both from toString.
 */
package com.alnemex.android.wallet.kns

class WalletKnsVerifiedReceiptFields(
    val reference: WalletKnsVerifiedMediaReference,
    val uploadResponse: WalletKnsMediaUploadResponse
) {
    override fun toString(): String = "WalletKnsVerifiedReceiptFields(value=[redacted])"
}
