/*
 * Returns a wallet root's events, validating the root inside one Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

suspend fun PaymentLedgerStore.fetchEvents(walletRootId: String): List<PaymentLedgerEvent> { requireRoot(walletRootId); return database.withTransaction { validatedRoot(walletRootId).events } }
