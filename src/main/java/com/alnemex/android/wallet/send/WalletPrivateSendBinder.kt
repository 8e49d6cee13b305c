/*
 * Checks a planned private send against fresh wallet state and binds it, returning Disabled, Bound
 * or Failed. bind reads a snapshot through the dependencies and has the planner revalidate the
 * plan against it. A plan without change needs one more snapshot that still revalidates. A plan
 * with change also needs the change address to be an untouched reserved record, which is then
 * claimed, checked and revalidated with the claimed entry swapped back to its reserved form. Load
 * or claim exceptions become SourceUnavailable, every mismatch becomes ReplanRequired, and
 * cancellation is rethrown.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.concurrent.CancellationException

object WalletPrivateSendBinder {
    suspend fun bind(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
        expectedPlan: WalletPrivateSendPlan,
        dependencies: WalletPrivateSendBinderDependencies,
    ): WalletPrivateSendBindResult {
        // This check runs before any load, so a disabled feature never calls the dependencies.
        if (!WalletPrivateSendPlanner.isEnabled(configuration, network)) {
            return WalletPrivateSendBindResult.Disabled
        }
        val initial = try {
            dependencies.loadSnapshot()
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch, which would otherwise report it
            // as SourceUnavailable.
            throw error
        } catch (_: Exception) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.SourceUnavailable)
        }
        if (!revalidates(configuration, network, expectedPlan, initial)) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        }
        // Nothing is claimed here, and the plan binds only if a second, fresh snapshot revalidates
        // too.
        if (expectedPlan.change == null) {
            val postRead = try {
                dependencies.loadSnapshot()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return failed(expectedPlan, WalletPrivateSendFailureCode.SourceUnavailable)
            }
            return if (revalidates(configuration, network, expectedPlan, postRead)) {
                WalletPrivateSendBindResult.Bound(
                    WalletPrivateSendBoundPlan(expectedPlan, null),
                )
            } else {
                failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
            }
        }

        // The reserved record comes from the first snapshot, taken before the claim, and is the
        // reference the claimed record is checked against.
        val reserved = reservedRecord(expectedPlan.change, initial)
            ?: return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        val claimed = try {
            dependencies.claimChange(expectedPlan.change)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.SourceUnavailable)
        }
        if (claimed == null) {
            // A null claim means no record came back for the change, and the plan must be rebuilt.
            return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        }
        // The claim may change only the state. A reserved record at index 7 that comes back active
        // at index 7, with every other field equal, passes, while any other difference fails.
        if (claimed != reserved.copy(state = "active")) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        }

        val postClaimLoaded = try {
            dependencies.loadSnapshot()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.SourceUnavailable)
        }
        // This is null when the fresh snapshot does not hold exactly the claimed record at the
        // change address.
        val postClaim = projectedPostClaimSnapshot(postClaimLoaded, reserved, claimed)
            ?: return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        if (!revalidates(configuration, network, expectedPlan, postClaim)) {
            return failed(expectedPlan, WalletPrivateSendFailureCode.ReplanRequired)
        }
        // The bound plan carries the claimed, active record, not the reserved one.
        return WalletPrivateSendBindResult.Bound(WalletPrivateSendBoundPlan(expectedPlan, claimed))
    }

    /**
     * Only a planner result of Bound counts as success, and the loaders are built from the given
     * snapshot.
     */
    private fun revalidates(
        configuration: WalletV2FeatureConfiguration,
        network: CoreNetwork,
        expectedPlan: WalletPrivateSendPlan,
        snapshot: WalletPrivateSendBindingSnapshot,
    ): Boolean =
        WalletPrivateSendPlanner.revalidate(
            configuration = configuration,
            network = network,
            expectedPlan = expectedPlan,
            loaders = snapshot.revalidationLoaders(),
        ) == WalletPrivateSendBindingResult.Bound

    private fun reservedRecord(
        plannedChange: WalletPrivateSendChangeBinding,
        snapshot: WalletPrivateSendBindingSnapshot,
    ): WalletAddressEntity? {
        // The address must appear exactly once in the registry and once in the change records, and
        // both entries must be equal.
        val candidates = snapshot.candidates.registry.filter { it.address == plannedChange.address }
        val changes = snapshot.changeRecords.filter { it.address == plannedChange.address }
        if (candidates.size != 1 || changes.size != 1) return null
        val record = candidates.single()
        if (record != changes.single()) return null
        val expected = plannedChange
        // The planned change must match an untouched reserved record whose script pays to its public key.
        return record
            .takeIf {
                // Every coordinate must equal the plan, with the network compared through its wire
                // name. The state must be both the planned state and "reserved", with all flags
                // false and the cluster and timestamps null. The script must be version 0 and
                // equal "20" + key + "ac", so public key "ab12" needs "20ab12ac".
                it.walletRootId == expected.walletRootId &&
                    it.network == expected.network.wireName &&
                    it.derivationSchemeVersion == expected.derivationSchemeVersion &&
                    it.account == expected.account &&
                    it.chain == expected.chain &&
                    it.addressIndex == expected.addressIndex &&
                    it.role == expected.role &&
                    it.compartment == expected.compartment &&
                    it.state == expected.state &&
                    it.state == "reserved" &&
                    !it.activeForIdentity &&
                    !it.activeForReceive &&
                    !it.exposedToContacts &&
                    it.clusterId == null &&
                    it.firstSeenAtMillis == null &&
                    it.lastUsedAtMillis == null &&
                    it.lastScannedAtMillis == null &&
                    expected.scriptVersion == 0 &&
                    expected.scriptPublicKeyHex == "20${it.publicKeyHex}ac"
            }
    }

    // Replaces the claimed record with its reserved form so the plan can be revalidated as before the claim.
    private fun projectedPostClaimSnapshot(
        snapshot: WalletPrivateSendBindingSnapshot,
        reservedRecord: WalletAddressEntity,
        claimedRecord: WalletAddressEntity,
    ): WalletPrivateSendBindingSnapshot? {
        val claimed = snapshot.candidates.registry.filter { it.address == claimedRecord.address }
        // Exactly one registry entry may sit at the claimed address, and it must equal the claimed
        // record.
        if (claimed.size != 1 || claimed.single() != claimedRecord) return null
        val claimedChanges = snapshot.changeRecords.filter { it.address == claimedRecord.address }
        // Zero or one change record may sit at the address, and a present one must equal the
        // claimed record.
        if (claimedChanges.size > 1 || claimedChanges.singleOrNull().let { it != null && it != claimedRecord }) {
            return null
        }
        // The registry entry is replaced in place, keeping its order. Any change record at the
        // address is dropped and the reserved record appended, so a list without one still gains
        // it.
        return snapshot.copy(
            candidates = snapshot.candidates.copy(registry = snapshot.candidates.registry.map {
                if (it.address == claimedRecord.address) reservedRecord else it
            }),
            changeRecords = snapshot.changeRecords.filterNot { it.address == claimedRecord.address } + reservedRecord,
        )
    }

    /**
     * The report is built from the plan alone, and a missing requested amount is reported as 0.
     */
    internal fun failed(
        plan: WalletPrivateSendPlan,
        code: WalletPrivateSendFailureCode,
    ): WalletPrivateSendBindResult.Failed =
        WalletPrivateSendBindResult.Failed(
            WalletPrivateSendFailureReport(
                code = code,
                candidateCount = plan.inputs.size,
                selectedInputCount = plan.inputs.size,
                requestedAmountSompi = plan.request.amountSompi ?: 0L,
                totalInputSompi = plan.totalInputSompi,
                fingerprint = plan.fingerprint,
            )
        )
}
