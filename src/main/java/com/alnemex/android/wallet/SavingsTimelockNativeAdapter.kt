/*
 * Composes a savings timelock through the native core and returns the raw JSON only after
 * validating it. Besides the common schema, template, operation and network checks, it
 * cross-checks the artifact. Variant, profile and recoverable flag must agree with each other,
 * with the network and with the operation. The feature flags are checked before the native call,
 * and each failed rule throws.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

class SavingsTimelockNativeAdapter(
    private val composer: (String, String) -> String = NativeAlneMexCore::composeSavingsTimelockV1
) {
    fun compose(
        manifestJson: String,
        requestJson: String,
        configuration: WalletV2FeatureConfiguration
    ): String {
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.savingsTimelockEnabled
        )
        val result = composer(manifestJson, requestJson)
        val json = JSONObject(result)
        require(json.optInt("schemaVersion") == 1)
        require(json.optString("templateId") == "savings_timelock_v1")
        val operation = json.optString("operation")
        require(operation in setOf("funding", "mature", "recovery"))
        require(
            json.optString("network") in setOf(
                "devnet", "testnet-10", "testnet-11"
            )
        )
        require(!json.optBoolean("mainnetAllowed", true))

        val artifact = json.getJSONObject("artifact")
        val variant = artifact.optString("variant")
        require(
            variant in setOf(
                "owner-strict",
                "owner-recoverable",
                "fixed-recipient-strict",
                "fixed-recipient-recoverable"
            )
        )
        val profile = artifact.optString("profile")
        require(profile in setOf("local-devnet", "testnet"))
        // devnet must pair with local-devnet, and testnet-10 or testnet-11 with testnet, so for
        // example testnet-11 with local-devnet is rejected.
        require(
            (json.getString("network") == "devnet" && profile == "local-devnet") ||
                (json.getString("network") != "devnet" && profile == "testnet")
        )
        // Required explicitly because optBoolean would read a missing field as false, which the
        // suffix check below would accept for strict variants.
        require(artifact.has("recoverable"))
        val recoverable = artifact.optBoolean("recoverable")
        requireNotNull(variant)
        // The flag must match the variant name: owner-recoverable needs true, and
        // fixed-recipient-strict needs false.
        require(recoverable == variant.endsWith("-recoverable"))
        // A recovery operation passes only for recoverable variants.
        require(operation != "recovery" || recoverable)

        val plan = json.getJSONObject("plan")
        // optBoolean defaults to true here, so absent signed or broadcastReady fields are
        // rejected.
        require(!plan.optBoolean("signed", true))
        require(!plan.optBoolean("broadcastReady", true))
        plan.getJSONObject("transaction")
        return result
    }
}
