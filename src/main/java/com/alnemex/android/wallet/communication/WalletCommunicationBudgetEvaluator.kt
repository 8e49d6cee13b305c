/*
 * Decides whether a wallet's identity address holds a suitable communication budget. It returns
 * Disabled, LegacyCompatibility, Failed with a code, or Assessed with amounts. evaluate passes
 * through a fixed chain of gates: feature flags, the root id, the policy, the injected identity
 * loader, then the snapshot loader. Each result is checked before the next step runs, and loader
 * exceptions become SourceUnavailable instead of propagating. Only a fresh, internally consistent
 * snapshot reaches the final ladder, which compares balances against the policy thresholds.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.balance.WalletBalanceScanStatus
import java.util.Locale
import java.util.UUID

internal object WalletCommunicationBudgetEvaluator {
    fun evaluate(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
        walletRootId: String,
        policy: WalletCommunicationBudgetPolicy = WalletCommunicationBudgetPolicy.Standard,
        dependencies: WalletCommunicationBudgetDependencies
    ): WalletCommunicationBudgetResult {
        if (!configuration.foundationEnabled ||
            !configuration.balanceAggregationEnabled ||
            !configuration.communicationCompartmentEnabled ||
            network == CoreNetwork.Mainnet && !configuration.mainnetTransactionsEnabled
        ) return WalletCommunicationBudgetResult.Disabled
        // The root id must already be in canonical lowercase UUID form, so an uppercase spelling
        // fails here as InvalidRequest.
        val normalizedWalletRootId = canonicalRootId(walletRootId) ?: return failed(WalletCommunicationBudgetFailureCode.InvalidRequest)
        val requestedPolicy = policy.validatedOrNull()
            ?: return failed(WalletCommunicationBudgetFailureCode.InvalidPolicy)
        // A null identity is not an error: it yields LegacyCompatibility. A thrown exception means
        // the source could not be read.
        val identity = try {
            dependencies.loadActiveIdentity()
        } catch (_: Exception) {
            return failed(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return WalletCommunicationBudgetResult.LegacyCompatibility
        if (!validIdentity(identity, normalizedWalletRootId, network)) {
            return failed(WalletCommunicationBudgetFailureCode.InvalidIdentity)
        }
        // A snapshot that is absent asks for a refresh, while a snapshot that cannot be loaded
        // reports the source as unavailable.
        val snapshot = try {
            dependencies.loadIdentitySnapshot(identity.address)
        } catch (_: Exception) {
            return failed(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return failed(WalletCommunicationBudgetFailureCode.RefreshRequired)
        // The snapshot must belong to the same root and address just validated, its revision must
        // be positive and its UTXO count must not be negative.
        if (snapshot.walletRootId != normalizedWalletRootId ||
            snapshot.address != identity.address ||
            snapshot.revision <= 0L ||
            snapshot.utxoCount < 0L
        ) return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        // Only Fresh continues. Stale and Failed scans ask for a refresh, and Invalid is treated
        // as a bad snapshot.
        when (snapshot.scanStatus) {
            WalletBalanceScanStatus.Fresh -> Unit
            WalletBalanceScanStatus.Stale,
            WalletBalanceScanStatus.Failed -> return failed(WalletCommunicationBudgetFailureCode.RefreshRequired)
            WalletBalanceScanStatus.Invalid -> return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        }
        val total = snapshot.totalSompi?.value
            ?: return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        val nonCoinbase = snapshot.nonCoinbaseSompi?.value
            ?: return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        val coinbase = snapshot.coinbaseSompi?.value
            ?: return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        // addExact throws on Long overflow instead of wrapping, and an overflowing sum counts as a
        // corrupt snapshot.
        val checkedTotal = try {
            Math.addExact(nonCoinbase, coinbase)
        } catch (_: ArithmeticException) {
            return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        }
        // The stored total must equal non-coinbase plus coinbase exactly. This cross-check makes
        // total safe to use for the over-budget test.
        if (!snapshot.hasLastGoodSnapshot ||
            !snapshot.snapshotHash.isCanonicalHash() ||
            checkedTotal != total
        ) return failed(WalletCommunicationBudgetFailureCode.InvalidSnapshot)
        val status: WalletCommunicationBudgetStatus
        val topUp: Long
        val overBudget: Long
        // Order matters here. The over-budget test uses the total including coinbase, and the
        // later tests use only non-coinbase funds. With Standard, non-coinbase 15,000,000 and
        // coinbase 0 is not above 100,000,000 and not at or below 10,000,000, but it is below
        // 20,000,000. The result is TopUpSuggested with topUp 35,000,000.
        if (total > requestedPolicy.maximumSompi) {
            status = WalletCommunicationBudgetStatus.OverBudget
            topUp = 0L
            // With Standard, a total of 130,000,000 gives overBudget 30,000,000.
            overBudget = total - requestedPolicy.maximumSompi
        } else if (nonCoinbase <= requestedPolicy.minimumOperationalSompi) {
            status = WalletCommunicationBudgetStatus.TopUpRequired
            topUp = requestedPolicy.targetSompi - nonCoinbase
            overBudget = 0L
        } else if (nonCoinbase < requestedPolicy.lowWatermarkSompi) {
            status = WalletCommunicationBudgetStatus.TopUpSuggested
            topUp = requestedPolicy.targetSompi - nonCoinbase
            overBudget = 0L
        } else {
            status = WalletCommunicationBudgetStatus.Ready
            topUp = 0L
            overBudget = 0L
        }
        return WalletCommunicationBudgetResult.Assessed(
            WalletCommunicationBudgetAssessment(
                walletRootId = normalizedWalletRootId,
                identityAddress = identity.address,
                status = status,
                knownTotalSompi = total,
                spendableSompi = nonCoinbase,
                topUpSompi = topUp,
                overBudgetSompi = overBudget
            )
        )
    }

    /**
     * The entity must pass registry validation unchanged, because any normalization makes
     * normalized differ from summary. It must also match account 2, chain 0, the identity
     * compartment and role, and be active or used. It must be flagged for identity only, not for
     * receiving. Its address must decode as a PubKey address whose payload equals the stored
     * public key, with the network's prefix.
     */
    private fun validIdentity(
        summary: WalletAddressEntity,
        walletRootId: String,
        network: CoreNetwork
    ): Boolean {
        // If the registry throws, the identity is invalid rather than the call failing.
        val normalized = runCatching { WalletAddressRegistry.validated(summary) }.getOrNull() ?: return false
        val publicKey = summary.publicKeyHex.decodeCanonicalHex() ?: return false
        val decoded = KaspaAddress.decode(summary.address) ?: return false
        return normalized == summary &&
            summary.walletRootId == walletRootId &&
            summary.network == network.wireName &&
            summary.account == 2 &&
            summary.chain == 0 &&
            summary.compartment == "identity" &&
            summary.role == "identity_receive" &&
            (summary.state == "active" || summary.state == "used") &&
            summary.activeForIdentity &&
            !summary.activeForReceive &&
            decoded.type == KaspaAddressType.PubKey &&
            decoded.payload.contentEquals(publicKey) &&
            decoded.hrp == if (network == CoreNetwork.Mainnet) "kaspa" else "kaspatest"
    }

    /**
     * Accepts exactly 64 lowercase hex characters. Null and uppercase digits fail.
     */
    private fun String?.isCanonicalHash(): Boolean =
        this != null && length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * A round trip through UUID.fromString followed by an exact comparison rejects any spelling
     * that is not already canonical.
     */
    private fun canonicalRootId(value: String): String? = runCatching {
        UUID.fromString(value).toString().lowercase(Locale.ROOT)
    }.getOrNull()?.takeIf { it == value }

    private fun String.decodeCanonicalHex(): ByteArray? {
        // Uppercase digits and odd lengths return null rather than being normalized.
        if (length % 2 != 0 || any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return runCatching {
            ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    /**
     * Wraps a failure code in its report so every failure path returns the same result shape.
     */
    private fun failed(code: WalletCommunicationBudgetFailureCode): WalletCommunicationBudgetResult =
        WalletCommunicationBudgetResult.Failed(
            WalletCommunicationBudgetFailureReport(code)
        )
}
