/*
 * Defines fixed string identifiers for the experimental wallet settings screen and its parts. It
 * also defines one identifier per capability, built from that capability's wire value.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalCapability

internal object WalletV2ExperimentalSettingsSemantics {
    const val Screen = "wallet_v2_experimental_settings"
    const val Status = "wallet_v2_experimental_status"
    const val Catalog = "wallet_v2_experimental_catalog"
    const val RiskWarning = "wallet_v2_experimental_risk_warning"
    const val IrreversibleWarning = "wallet_v2_experimental_irreversible_warning"
    const val Acknowledgement = "wallet_v2_experimental_acknowledgement"
    const val Activate = "wallet_v2_experimental_activate"
    const val AuthorizationNotice = "wallet_v2_experimental_authorization_notice"
    const val Back = "wallet_v2_experimental_back"
    const val AdditionsAcknowledgement = "wallet_v2_experimental_additions_acknowledgement"
    const val AcceptAdditions = "wallet_v2_experimental_accept_additions"

    /**
     * Appends the capability's wireValue to a shared prefix, so distinct wire values give distinct
     * identifiers. For example, a wire value x yields wallet_v2_experimental_capability_x.
     */
    fun capability(capability: WalletV2ExperimentalCapability): String =
        "wallet_v2_experimental_capability_${capability.wireValue}"
}
