/*
 * These are the owner choices that WalletKnsOwnerRouteSelector.select maps to a binding mode.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsOwnerSelection {
    LegacyCompatibility,
    CommunicationIdentity,
}
