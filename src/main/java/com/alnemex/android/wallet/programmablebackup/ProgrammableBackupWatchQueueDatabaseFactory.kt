/*
 * Lets the provider build its database through a lambda, so test and production builds differ only
 * here.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context

internal fun interface ProgrammableBackupWatchQueueDatabaseFactory {
    fun create(context: Context): ProgrammableBackupWatchQueueDatabase
}
