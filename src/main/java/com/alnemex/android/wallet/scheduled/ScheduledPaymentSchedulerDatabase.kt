/*
 * An abstract subclass of the wallet Room database whose only addition is the scheduler DAO
 * accessor.
 */
package com.alnemex.android.wallet.scheduled

import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

abstract class ScheduledPaymentSchedulerDatabase : WalletV2AdvancedRoomDatabase() {
    abstract fun schedulerDao(): ScheduledPaymentSchedulerDao
}
