/*
 * Single-method interface, usable as a lambda, that builds a PaymentLedgerDatabase from a Context.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context

fun interface PaymentLedgerDatabaseFactory {
    fun create(context: Context): PaymentLedgerDatabase
}
