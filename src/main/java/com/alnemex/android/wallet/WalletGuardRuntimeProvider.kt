/*
 * Builds one WalletGuardRuntime on first use and hands out the same runtime afterwards.
 */
package com.alnemex.android.wallet

import android.content.Context

/** Lazily created process-wide wallet-guard runtime. */
object WalletGuardRuntimeProvider {
    @Volatile
    private var instance: WalletGuardRuntime? = null

    fun get(context: Context): WalletGuardRuntime {
        instance?.let { return it }
        // The fast path reads the volatile field without locking, and the recheck inside the lock
        // makes sure only one runtime is built. The application context keeps the singleton from
        // holding an activity.
        return synchronized(this) {
            instance ?: WalletGuardRuntime(
                authority = ActiveWalletGuardAuthority(),
                revisionLedger = WalletRevisionLedger(
                    SharedPreferencesWalletRevisionLedgerBackend(context.applicationContext),
                ),
                safetyPolicy = GrowthWalletGuardSafetyPolicy(),
            ).also { instance = it }
        }
    }

    /**
     * Never creates the runtime; it returns null before get has run or when direct-chat safety is
     * disabled.
     */
    fun currentGuardedAuthorityOrNull(): ActiveWalletGuardAuthority? {
        val runtime = instance ?: return null
        return if (runtime.isSafetyPolicyEnabledForDirectChat()) runtime.authority else null
    }
}
