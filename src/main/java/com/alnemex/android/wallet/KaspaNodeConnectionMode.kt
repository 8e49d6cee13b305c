/*
 * Defines the three node connection modes, each with a stored wire name and a display label.
 */
package com.alnemex.android.wallet

enum class KaspaNodeConnectionMode(val wireName: String, val displayName: String) {
    Pool("pool", "Node Pool"),
    FixedEndpoint("fixedEndpoint", "Fixed Node"),
    Automatic("automatic", "Auto (Fixed + Pool Failover)"),
    ;

    companion object {
        /**
         * Null or unrecognized names fall back to Pool.
         */
        fun fromWireName(value: String?): KaspaNodeConnectionMode {
            return entries.firstOrNull { it.wireName == value } ?: Pool
        }
    }
}
