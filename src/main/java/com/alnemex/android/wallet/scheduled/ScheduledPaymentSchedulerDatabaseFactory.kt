/*
 * A single-method factory that builds the scheduler database from a Context, so a lambda can
 * implement it.
 */
package com.alnemex.android.wallet.scheduled

import android.content.Context

fun interface ScheduledPaymentSchedulerDatabaseFactory {
    fun create(context: Context): ScheduledPaymentSchedulerDatabase
}
