/*
 * Creates the payment valuation database from an Android Context; being a fun interface, it can be
 * supplied as a lambda.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context

fun interface PaymentValuationDatabaseFactory {
    fun create(context: Context): PaymentValuationDatabase
}
