/*
 * Lists the four v2 actions, each with a fixed German title text.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsV2Action(val titleSource: String) {
    OrderDomain(titleSource = "Domain bestellen"),
    SetPrimary(titleSource = "Primary Domain setzen"),
    UpdateProfile(titleSource = "Profilfeld aktualisieren"),
    TransferDomain(titleSource = "Domain transferieren"),
}
