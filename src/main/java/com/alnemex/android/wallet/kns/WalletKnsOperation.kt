/*
 * Maps each of the four KNS operations to a wire string, and fromWireValue maps a string back,
 * returning null when no entry's wireValue matches exactly.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsOperation(val wireValue: String) {
    DomainInscribe("domain_inscribe"),
    SetPrimaryDomain("set_primary_domain"),
    ProfileFieldUpdate("profile_field_update"),
    DomainTransfer("domain_transfer");

    companion object {
        fun fromWireValue(value: String): WalletKnsOperation? =
            entries.firstOrNull { it.wireValue == value }
    }
}
