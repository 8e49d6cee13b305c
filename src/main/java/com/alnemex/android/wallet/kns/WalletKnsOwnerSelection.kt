package com.alnemex.android.wallet.kns

/**
 * Chooses which route WalletKnsOwnerRouteSelector binds as the KNS owner.
 */
internal enum class WalletKnsOwnerSelection {
    LegacyCompatibility,
    CommunicationIdentity,
}
