/*
 * Keeps one Long revision per wallet binding hash in a private SharedPreferences file, reached
 * through a persistence wrapper. read and commit both synchronize on one companion-object lock, so
 * all instances in the process serialize against each other. read tells an absent key from a
 * stored Long and reports anything else, including exceptions, as Unavailable. commit snapshots
 * the touched keys, refuses to write if any holds a non-Long, then writes every update in one
 * call, and if that fails it tries to put the snapshot back.
 */
package com.alnemex.android.wallet

import android.content.Context

class SharedPreferencesWalletRevisionLedgerBackend private constructor(
    private val preferences: WalletRevisionPreferencesPersistence,
) : WalletRevisionLedgerBackend {
    constructor(context: Context) : this(
        AndroidWalletRevisionPreferencesPersistence(
            context.applicationContext.getSharedPreferences(
                preferencesName,
                Context.MODE_PRIVATE,
            ),
        ),
    )

    /**
     * The Unit parameter only gives this internal entry point a signature distinct from the
     * private primary constructor.
     */
    internal constructor(
        preferences: WalletRevisionPreferencesPersistence,
        testing: Unit,
    ) : this(preferences)

    override fun read(walletBindingHash: String): WalletRevisionRead =
        synchronized(preferencesLock) {
            try {
                val key = revisionKey(walletBindingHash)
                if (!preferences.contains(key)) {
                    WalletRevisionRead.Absent
                } else {
                    preferences.all()[key]
                        .let { value ->
                            // Out-of-domain persisted values are reported as unavailable,
                            // not as revision zero.
                            if (value is Long) WalletRevisionRead.Present(value)
                            else WalletRevisionRead.Unavailable
                        }
                }
            } catch (e: Exception) {
                WalletRevisionRead.Unavailable
            }
        }

    override fun commit(updates: Map<String, Long>): Boolean = synchronized(preferencesLock) {
        // The linked map keeps the caller's order of updates after the keys are prefixed.
        val rawUpdates = updates
            .mapKeysTo(linkedMapOf()) { (walletBindingHash, _) ->
                revisionKey(walletBindingHash)
            }
        val previous = try {
            preferences.all()
        } catch (e: Exception) {
            return false
        }
        // Previous values of the touched keys; null marks a key that was absent.
        val rollback = linkedMapOf<String, Long?>()
        for (key in rawUpdates.keys) {
            val value = previous[key]
            // A touched key holding a non-Long makes commit return false before any write, so a
            // foreign value is never overwritten.
            if (previous.containsKey(key) && value !is Long) {
                return false
            }
            rollback[key] = value as? Long
        }

        val committed = try {
            preferences.commit(rawUpdates)
        } catch (e: Exception) {
            false
        }
        if (!committed) {
            // A failing rollback is swallowed, and commit still returns false.
            runCatching {
                preferences.commit(rollback)
            }
        }
        committed
    }

    private fun revisionKey(walletBindingHash: String): String =
        revisionKeyPrefix + walletBindingHash

    private companion object {
        /**
         * The lock lives in the companion object so separate backend instances share it.
         */
        val preferencesLock = Any()
        const val preferencesName = "alnemex_wallet_revision_ledger_v1"
        const val revisionKeyPrefix = "wallet_revision_v1_"
    }
}
