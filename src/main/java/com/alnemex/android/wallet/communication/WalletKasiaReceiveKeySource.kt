/*
 * Lists where a receive route's key comes from, each with its wire string.
 */
package com.alnemex.android.wallet.communication

enum class WalletKasiaReceiveKeySource(val wireValue: String) {
    LegacyAccount0("legacy_account_0"),
    CommunicationCurrent("communication_current_account_2"),
    CommunicationGrace("communication_grace_account_2"),
}
