/*
 * Names where a route came from, each with its wire string.
 */
package com.alnemex.android.wallet

enum class WalletAddressRouteSource(val wireValue: String) {
    CompatibilityLegacy("compatibility_legacy"),
    CommunicationIdentity("communication_identity")
}
