/*
 * Room database for the five payment valuation tables, at schema version 1 with schema export
 * enabled, built on the shared advanced wallet database base class. valuationDao provides access
 * to all five tables.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.Database
import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

@Database(
    entities = [
        PaymentValuationEntity::class,
        PaymentValuationRevisionEntity::class,
        PaymentAcquisitionLotEntity::class,
        PaymentLotAllocationPlanEntity::class,
        PaymentLotAllocationEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class PaymentValuationDatabase : WalletV2AdvancedRoomDatabase() {
    internal abstract fun valuationDao(): PaymentValuationDao
}
