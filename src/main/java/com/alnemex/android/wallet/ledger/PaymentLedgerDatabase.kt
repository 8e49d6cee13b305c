/*
 * Room database holding the four ledger tables at schema version 1, with the schema exported,
 * exposing the ledger DAO.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.Database
import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

@Database(
    entities = [
        PaymentLedgerIntentEntity::class,
        PaymentLedgerEventEntity::class,
        PaymentLedgerTransactionBindingEntity::class,
        PaymentLedgerRevisionEntity::class
    ],
    version = 1,
    exportSchema = true
)
abstract class PaymentLedgerDatabase :
    WalletV2AdvancedRoomDatabase() {
    internal abstract fun ledgerDao(): PaymentLedgerDao
}
