/*
 * Catalog statuses a capability can have, each with its wire string.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalCatalogStatus(val wireValue: String) {
    Included("included"),
    TechnicallyLocked("technically_locked"),
    ProtectionOnly("protection_only"),
}
