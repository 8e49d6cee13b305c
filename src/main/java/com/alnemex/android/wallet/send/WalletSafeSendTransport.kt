/*
 * Lists the channels a recipient can arrive by, from typed entry and clipboard to QR codes and
 * chat requests.
 */
package com.alnemex.android.wallet.send

enum class WalletSafeSendTransport(val wireValue: String) {
    ManualEntry("manual_entry"),
    Clipboard("clipboard"),
    AddressQrCode("address_qr"),
    ChatPaymentRequest("chat_payment_request"),
    PaymentRequestQrCode("payment_request_qr"),
}
