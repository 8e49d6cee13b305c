/*
 * Runs an allowlist vault composer and returns its JSON output unchanged, but only after checking
 * it. The feature flags are checked first, then the composer runs and its result is parsed and
 * checked field by field. Any failed check throws instead of returning. The composer is injectable
 * and defaults to the native core function.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

class AllowlistVaultNativeAdapter(
    private val composer: (String, String) -> String =
        NativeAlneMexCore::composeAllowlistVaultV1,
) {
    fun compose(
        manifestJson: String,
        requestJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.allowlistVaultEnabled
        )
        val composed = composer(manifestJson, requestJson)
        val root = JSONObject(composed)
        require(root.optInt("schemaVersion") == 1)
        require(root.optString("templateId") == "allowlist_vault_v1")
        require(
            root.optString("operation") in setOf(
                "funding",
                "spend",
                "propose",
                "activate",
                "cancel",
                "recovery",
            )
        )
        require(root.optString("network") in setOf("devnet", "testnet-10", "testnet-11"))
        // The default of true means a missing mainnetAllowed key fails, so only an explicit false
        // passes.
        require(!root.optBoolean("mainnetAllowed", true))
        val profile = root.getJSONObject("artifact").optString("profile")
        require(profile in setOf("local-devnet", "testnet"))
        // Network and profile must agree: devnet needs local-devnet, while testnet-10 or
        // testnet-11 needs testnet.
        require(
            (root.getString("network") == "devnet" && profile == "local-devnet") ||
                (root.getString("network") != "devnet" && profile == "testnet")
        )
        val plan = root.getJSONObject("plan")
        require(!plan.optBoolean("signed", true))
        require(!plan.optBoolean("broadcastReady", true))
        // The result is discarded; this line only throws if the plan has no transaction object.
        plan.getJSONObject("transaction")
        return composed
    }
}
