/*
 * Persists node settings in private shared preferences and mirrors each save into the runtime
 * settings. Both load and save normalize, so a stored Automatic mode with a blank endpoint reads
 * back as Pool.
 */
package com.alnemex.android.wallet

import android.content.Context

class KaspaNodeSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "alnemex_node_settings_v1",
        Context.MODE_PRIVATE,
    )

    /**
     * A missing or unrecognized mode becomes Pool, and a missing endpoint becomes an empty string
     * before normalizing.
     */
    fun load(): KaspaNodeClientSettings {
        return KaspaNodeClientSettings(
            mode = KaspaNodeConnectionMode.fromWireName(
                prefs.getString(KEY_CONNECTION_MODE, null)
            ),
            fixedGrpcEndpoint = prefs.getString(KEY_FIXED_GRPC_ENDPOINT, "").orEmpty(),
        ).normalized
    }

    fun save(settings: KaspaNodeClientSettings) {
        val normalized = settings.normalized
        // The preference edit runs inside the persistence gate's external-mutation wrapper, with
        // apply committing it in memory at once.
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            prefs.edit()
                .putString(KEY_CONNECTION_MODE, normalized.mode.wireName)
                .putString(KEY_FIXED_GRPC_ENDPOINT, normalized.fixedGrpcEndpoint)
                .apply()
        }
        // Runtime settings change only after the edit, so readers get the same normalized value
        // that was stored.
        KaspaNodeRuntimeSettings.update(normalized)
    }

    companion object {
        const val defaultBootstrapGrpcEndpoint: String = "grpc://n.seeder2.kaspad.net:16110"

        private const val KEY_CONNECTION_MODE = "node_connection_mode"
        private const val KEY_FIXED_GRPC_ENDPOINT = "fixed_grpc_endpoint"
    }
}
