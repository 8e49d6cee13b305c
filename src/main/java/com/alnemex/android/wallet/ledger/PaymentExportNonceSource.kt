package com.alnemex.android.wallet.ledger

interface PaymentExportNonceSource {
    fun nextNonce(): String
}
