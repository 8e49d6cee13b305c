/*
 * Says where a link came from: a deep link, NFC or manual entry.
 */
package com.alnemex.android.pos

enum class PaymentInvoiceLinkSource {
    DeepLink,
    Nfc,
    Manual,
}
