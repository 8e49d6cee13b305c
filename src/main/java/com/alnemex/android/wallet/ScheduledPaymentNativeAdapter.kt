/*
 * Composes a scheduled payment through the native core and returns its JSON once the feature flags
 * and the result's schema, template, operation, network, artifact and plan fields pass validation.
 * Unlike the savings adapter, variant and profile are checked only against their allowed sets, not
 * against each other or the network.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

class ScheduledPaymentNativeAdapter(
    private val composer: (String, String) -> String = NativeAlneMexCore::composeScheduledPaymentV1
) {
    fun compose(
        manifestJson: String,
        requestJson: String,
        configuration: WalletV2FeatureConfiguration
    ): String {
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.scheduledPaymentEnabled
        )
        val result = composer(manifestJson, requestJson)
        val json = JSONObject(result)
        require(json.optInt("schemaVersion") == 1)
        require(json.optString("templateId") == "scheduled_payment_v1")
        require(json.optString("operation") in setOf("funding", "execute", "cancel"))
        require(
            json.optString("network") in setOf(
                "devnet", "testnet-10", "testnet-11"
            )
        )
        // A missing mainnetAllowed field counts as true and is rejected.
        require(!json.optBoolean("mainnetAllowed", true))
        // getJSONObject throws JSONException if artifact is absent, and optString returns an empty
        // string for a missing field, which fails the set checks below.
        val artifact = json.getJSONObject("artifact")
        require(
            artifact.optString("variant") in setOf(
                "irreversible", "cancellable"
            )
        )
        require(
            artifact.optString("profile") in setOf(
                "local-devnet", "testnet"
            )
        )
        // The plan must be unsigned, not broadcast-ready and contain a transaction object, whose
        // contents are not inspected.
        val plan = json.getJSONObject("plan")
        require(!plan.optBoolean("signed", true))
        require(!plan.optBoolean("broadcastReady", true))
        plan.getJSONObject("transaction")
        return result
    }
}
