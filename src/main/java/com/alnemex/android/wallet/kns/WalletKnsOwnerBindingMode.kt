/*
 * Owner binding modes, each with a fixed lowercase snake_case string in wireValue.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsOwnerBindingMode(val wireValue: String) {
    LegacyCompatibility("legacy_compatibility"),
    CommunicationIdentity("communication_identity")
}
