/*
 * Stores a per-wallet private-receive rotation flag in a private SharedPreferences file, keyed by
 * a normalized wallet address. Reads go straight to preferences. Every write and removal runs
 * inside WalletV2AdvancedPersistenceGate.withExternalMutation and uses a synchronous commit, so
 * callers get the write's success.
 */
package com.alnemex.android.wallet

import android.content.Context
import java.util.Locale

class SharedPreferencesWalletPrivateReceiveSettingsStore(
    context: Context,
) : WalletPrivateReceiveSettingsStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun value(walletAddress: String): Boolean? {
        val key = key(walletAddress)
        // Returning null keeps a never-set wallet distinct from one stored as false.
        if (!preferences.contains(key)) {
            return null
        }

        return preferences.getBoolean(key, false)
    }

    /**
     * A new wallet defaults to true, while an existing value, true or false, is left untouched and
     * reported as success.
     */
    override fun registerNewWallet(walletAddress: String): Boolean {
        val key = key(walletAddress)
        if (preferences.contains(key)) {
            return true
        }
        return WalletV2AdvancedPersistenceGate.withExternalMutation {
            // Repeats the check inside the gate so a value stored between the first check and
            // entering the gate is not overwritten.
            if (preferences.contains(key)) {
                true
            } else {
                preferences.edit().putBoolean(key, true).commit()
            }
        }
    }

    override fun setValue(
        enabled: Boolean,
        walletAddress: String,
    ): Boolean = WalletV2AdvancedPersistenceGate.withExternalMutation {
        preferences
            .edit()
            .putBoolean(key(walletAddress), enabled)
            .commit()
    }

    override fun remove(walletAddress: String): Boolean = WalletV2AdvancedPersistenceGate.withExternalMutation {
        preferences
            .edit()
            .remove(key(walletAddress))
            .commit()
    }

    /**
     * " ABC " and "abc" map to the same key, because the address is trimmed and lowercased with a
     * fixed locale.
     */
    private fun key(walletAddress: String): String =
        keyPrefix + walletAddress.trim().lowercase(Locale.US)

    private companion object {
        const val preferencesName = "alnemex_wallet_private_receive_v1"
        const val keyPrefix = "wallet_private_receive_rotation_v1_"
    }
}
