/*
 * Single-method factory that builds a VaultLifecycleDatabase from a Context.
 */
package com.alnemex.android.wallet.vault

import android.content.Context

fun interface VaultLifecycleDatabaseFactory {
    fun create(context: Context): VaultLifecycleDatabase
}
