/*
 * Runs the native composer for a recipient-locked payment and returns its JSON only after checking
 * that it describes an unsigned, not broadcast-ready plan on a non-mainnet network. The feature
 * flags are checked before the composer runs, and any failed check throws instead of returning.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

/**
 * By default this calls the native core, but any function taking manifest and request JSON can be
 * passed in.
 */
class RecipientLockedPaymentNativeAdapter(
    private val composer: (String, String) -> String = NativeAlneMexCore::composeRecipientLockedPaymentV1
) {
    fun compose(
        manifestJson: String,
        requestJson: String,
        configuration: WalletV2FeatureConfiguration
    ): String {
        // Throws IllegalStateException before any native call if any of the three flags is off.
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.recipientLockedPaymentEnabled
        )
        val result = composer(manifestJson, requestJson)
        val json = JSONObject(result)
        require(json.optInt("schemaVersion") == 1)
        require(json.optString("templateId") == "recipient_locked_payment_v1")
        require(
            json.optString("operation") in setOf(
                "funding", "execute", "refund"
            )
        )
        require(
            json.optString("network") in setOf(
                "devnet", "testnet-10", "testnet-11"
            )
        )
        // optBoolean defaults to true, so a missing mainnetAllowed, signed or broadcastReady field
        // fails just as a true one does.
        require(!json.optBoolean("mainnetAllowed", true))
        val plan = json.getJSONObject("plan")
        require(!plan.optBoolean("signed", true))
        require(!plan.optBoolean("broadcastReady", true))
        // Only checks that a transaction object exists, since getJSONObject throws JSONException
        // otherwise.
        plan.getJSONObject("transaction")
        return result
    }
}
