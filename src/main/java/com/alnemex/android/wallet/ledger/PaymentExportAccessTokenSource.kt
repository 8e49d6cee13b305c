/*
 * Supplies token strings, one for each call to nextToken.
 */
package com.alnemex.android.wallet.ledger

interface PaymentExportAccessTokenSource {
    fun nextToken(): String
}
