/*
 * Functional interface that builds the lifecycle database from a Context, so a lambda can serve as
 * the factory.
 */
package com.alnemex.android.wallet.inactivity

import android.content.Context

fun interface InactivityLifecycleDatabaseFactory {
    fun create(context: Context): InactivityLifecycleDatabase
}
