/*
 * Keeps at most one receipt per intent persistence key in a private preferences file, stored as
 * the receipt's JSON text; save overwrites any earlier receipt under the same key.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Receipts that no longer parse or validate load as null.
class ReceiveWatchRegistrationReceiptStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PreferencesName,
        Context.MODE_PRIVATE,
    )

    fun load(intent: ReceiveWatchRegistrationIntent): ReceiveWatchRegistrationReceipt? =
        preferences.getString(intent.persistenceKey, null)
            ?.let { encoded -> runCatching { ReceiveWatchRegistrationReceipt.fromJson(JSONObject(encoded)) }.getOrNull() }

    fun save(receipt: ReceiveWatchRegistrationReceipt) {
        preferences.edit()
            .putString(receipt.intent.persistenceKey, receipt.toJson().toString())
            .apply()
    }

    fun remove(intent: ReceiveWatchRegistrationIntent) {
        preferences.edit().remove(intent.persistenceKey).apply()
    }

    companion object {
        private const val PreferencesName = "alnemex_receive_watch_registration_receipts_v1"
    }
}
