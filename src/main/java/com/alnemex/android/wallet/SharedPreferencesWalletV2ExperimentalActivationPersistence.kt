/*
 * Persists one string payload per root tag in a private SharedPreferences file, using synchronous
 * commits and returning their result. A caller that saved the value from read before committing
 * can undo the commit with rollback.
 */
package com.alnemex.android.wallet

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesWalletV2ExperimentalActivationPersistence(
    context: Context,
) : WalletV2ExperimentalActivationPersistence {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    override fun read(rootTag: String): String? = preferences.getString(rootTag, null)

    override fun commit(rootTag: String, payload: String): Boolean =
        preferences.edit().putString(rootTag, payload).commit()

    override fun rollback(rootTag: String, previousPayload: String?): Boolean =
        preferences.edit().apply {
            // A null previous payload means the tag was absent, so it is removed rather than
            // written.
            if (previousPayload == null) {
                remove(rootTag)
            } else {
                putString(rootTag, previousPayload)
            }
        }.commit()

    private companion object {
        const val PreferencesName = "alnemex_wallet_v2_experimental_activation_v1"
    }
}
