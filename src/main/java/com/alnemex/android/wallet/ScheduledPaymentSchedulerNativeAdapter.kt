/*
 * Runs the scheduled-payment reducer on state and event JSON and returns its JSON output only
 * after the feature gate and a fixed result schema both pass. By default the reducer is a native
 * core function, and it can be swapped through the constructor. The feature flags are checked
 * before the reducer is called, so a disabled configuration never reaches it.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

class ScheduledPaymentSchedulerNativeAdapter(
    private val reducer: (String, String) -> String =
        NativeAlneMexCore::reduceScheduledPaymentSchedulerV1,
) {
    fun reduce(
        stateJson: String,
        eventJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        // Throws IllegalStateException unless all three flags are true.
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.scheduledPaymentEnabled,
        )
        // The reducer's string is returned unchanged; parsing it here only validates it, and
        // malformed JSON makes JSONObject throw.
        val resultJson = reducer(stateJson, eventJson)
        val result = JSONObject(resultJson)
        require(result.optInt("schemaVersion") == 1)
        require(result.optString("templateId") == "scheduled_payment_v1")
        val network = result.optString("network")
        require(network in setOf("devnet", "testnet-10", "testnet-11"))
        require(result.optString("variant") in setOf("irreversible", "cancellable"))
        val profile = result.optString("artifactProfile")
        // Ties the profile to the network: devnet needs local-devnet and both testnets need
        // testnet, so testnet-10 with local-devnet fails.
        require(
            (network == "devnet" && profile == "local-devnet") ||
                (network != "devnet" && profile == "testnet"),
        )
        require(
            result.optString("status") in setOf(
                "armed",
                "ready",
                "claimed",
                "prepared",
                "submission_unknown",
                "submitted",
                "confirmed",
                "executed_externally",
                "cancelled",
                "spent_externally",
            ),
        )
        // optLong gives 0 for a missing or non-numeric field, so an absent revision fails here.
        require(result.optLong("revision") > 0L)
        // Any result that carries one of these four fields is rejected, whatever the field's
        // value.
        require(result.has("privateKey").not())
        require(result.has("mnemonic").not())
        require(result.has("seed").not())
        require(result.has("xpub").not())
        return resultJson
    }
}
