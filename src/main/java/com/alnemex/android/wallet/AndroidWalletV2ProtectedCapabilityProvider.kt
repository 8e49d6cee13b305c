/*
 * Works out which experimental wallet capabilities apply to a wallet root, and returns a
 * protected-funds overview. Both read evidence inside one read session of the evidence source.
 * Capabilities are gathered in order: from the activation record when the state is Active, then
 * from per-feature evidence probes, vault presence and backup material templates. Whenever a query
 * throws, its capabilities are added anyway, so a read failure widens the set rather than
 * shrinking it. An integrity failure skips all reads and reports every capability.
 */
package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialTemplate

class AndroidWalletV2ProtectedCapabilityProvider(
    private val evidenceSource: WalletV2ProtectedStateEvidenceSource,
) : WalletV2ProtectedCapabilityProvider,
    WalletV2ProtectedFundsOverviewProvider {
    /**
     * Obtains the evidence source from WalletV2ProtectedStateEvidenceSourceProvider using the
     * given context and database.
     */
    constructor(
        context: Context,
        database: AlneMexDatabase,
    ) : this(WalletV2ProtectedStateEvidenceSourceProvider.get(context, database))

    /**
     * The result is the union of record-accepted capabilities and everything the evidence adds.
     * For example, with state Active, a record accepting only ScheduledPayments, every probe
     * returning false and null vault and material evidence, the result is just
     * {ScheduledPayments}.
     */
    override suspend fun capabilitiesFor(
        walletRootId: String,
        state: WalletV2ExperimentalActivationState,
        record: WalletV2ExperimentalActivationRecord?,
    ): Set<WalletV2ExperimentalCapability> {
        WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
        // Returns every enum entry without opening a read session.
        if (state == WalletV2ExperimentalActivationState.IntegrityFailure) {
            return WalletV2ExperimentalCapability.entries.toSet()
        }
        // The set ignores duplicates, so capabilities reached by several sources appear once.
        return evidenceSource.withReadSession { evidence ->
            LinkedHashSet<WalletV2ExperimentalCapability>().apply {
                // Accepted capabilities from the record only count in the Active state. In other
                // states, only evidence can add capabilities.
                if (state == WalletV2ExperimentalActivationState.Active) {
                    WalletV2ExperimentalCapability.entries.forEach { capability ->
                        if (record != null && record.accepts(capability)) {
                            add(capability)
                        }
                    }
                }
                // Each probe adds its whole set when the query returns true or throws. Several
                // probes share a capability, for example SeparateAddresses via a payment address
                // or a payment request.
                probe(this, setOf(WalletV2ExperimentalCapability.SeparateAddresses), evidence::hasPaymentAddress, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.SeparateAddresses), evidence::hasPaymentRequest, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.AddressPrivacy), evidence::hasClusteredAddress, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.IdentityRotation), evidence::hasCommunicationReceiveState, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.IdentityRotation), evidence::hasCommunicationIdentityAddress, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.AddressPrivacy), evidence::hasPrivacyState, walletRootId)
                // Scheduled payment evidence also implies ProgrammableProtection.
                probe(this, setOf(WalletV2ExperimentalCapability.ScheduledPayments, WalletV2ExperimentalCapability.ProgrammableProtection), evidence::hasScheduledPayment, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.InactivityRecovery, WalletV2ExperimentalCapability.ProgrammableProtection), evidence::hasInactivityState, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.ProgrammableProtection), evidence::hasWatchQueueState, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.ProgrammableProtection), evidence::hasRestoreJournalState, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.PaymentRecordsExport), evidence::hasPaymentLedgerState, walletRootId)
                probe(this, setOf(WalletV2ExperimentalCapability.PaymentRecordsExport), evidence::hasPaymentValuationState, walletRootId)
                vaultCapabilities(evidence, walletRootId, this)
                materialCapabilities(evidence, walletRootId, this)
            }
        }
    }

    /**
     * Runs in its own read session and passes a null overview through unchanged.
     */
    override suspend fun protectedFundsOverview(walletRootId: String): WalletV2ProtectedFundsOverview? =
        evidenceSource.withReadSession { evidence ->
            evidence.protectedFundsOverview(walletRootId)
        }

    /**
     * When the presence read fails, all three fallback capabilities are added. A null presence
     * adds nothing. Otherwise ProgrammableProtection is added, plus one capability per flag. For
     * example, hasAllowlist true and hasSavingsTimelock false gives ProgrammableProtection and
     * RecipientLockedPayments.
     */
    private suspend fun vaultCapabilities(
        evidence: WalletV2ProtectedStateEvidenceSource,
        walletRootId: String,
        output: MutableSet<WalletV2ExperimentalCapability>,
    ) {
        val fallback = setOf(
            WalletV2ExperimentalCapability.RecipientLockedPayments,
            WalletV2ExperimentalCapability.SavingsRules,
            WalletV2ExperimentalCapability.ProgrammableProtection,
        )
        val result = runCatching { evidence.vaultPresence(walletRootId) }
        if (result.isFailure) {
            output.addAll(fallback)
            return
        }
        val presence = result.getOrNull() ?: return
        output.add(WalletV2ExperimentalCapability.ProgrammableProtection)
        if (presence.hasAllowlist) {
            output.add(WalletV2ExperimentalCapability.RecipientLockedPayments)
        }
        if (presence.hasSavingsTimelock) {
            output.add(WalletV2ExperimentalCapability.SavingsRules)
        }
    }

    /**
     * Follows the same failure, null and present pattern as vaultCapabilities, but with a
     * five-entry fallback and one capability per template.
     */
    private suspend fun materialCapabilities(
        evidence: WalletV2ProtectedStateEvidenceSource,
        walletRootId: String,
        output: MutableSet<WalletV2ExperimentalCapability>,
    ) {
        val fallback = setOf(
            WalletV2ExperimentalCapability.RecipientLockedPayments,
            WalletV2ExperimentalCapability.ScheduledPayments,
            WalletV2ExperimentalCapability.SavingsRules,
            WalletV2ExperimentalCapability.InactivityRecovery,
            WalletV2ExperimentalCapability.ProgrammableProtection,
        )
        val result = runCatching { evidence.materialEvidence(walletRootId) }
        if (result.isFailure) {
            output.addAll(fallback)
            return
        }
        val material = result.getOrNull() ?: return
        output.add(WalletV2ExperimentalCapability.ProgrammableProtection)
        // The when is used as an expression, so it must cover every template value. A new template
        // therefore needs a mapping here before this compiles.
        material.templates.forEach { template ->
            output.add(
                when (template) {
                    ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT,
                    ProgrammableBackupMaterialTemplate.ALLOWLIST_VAULT,
                    -> WalletV2ExperimentalCapability.RecipientLockedPayments

                    ProgrammableBackupMaterialTemplate.SCHEDULED_PAYMENT ->
                        WalletV2ExperimentalCapability.ScheduledPayments

                    ProgrammableBackupMaterialTemplate.SAVINGS_TIMELOCK ->
                        WalletV2ExperimentalCapability.SavingsRules

                    ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT ->
                        WalletV2ExperimentalCapability.InactivityRecovery
                },
            )
        }
        // Incomplete classification adds the full fallback on top of the mapped capabilities. For
        // example, templates [SCHEDULED_PAYMENT] with classificationComplete false still yields
        // all five fallback capabilities.
        if (!material.classificationComplete) {
            output.addAll(fallback)
        }
    }

    /**
     * Adds capabilities to output only. Nothing is ever removed, so probe order does not change
     * the final set.
     */
    private suspend fun probe(
        output: MutableSet<WalletV2ExperimentalCapability>,
        capabilities: Set<WalletV2ExperimentalCapability>,
        query: suspend (String) -> Boolean,
        walletRootId: String,
    ) {
        // A failed query is treated like a positive one.
        if (runCatching { query(walletRootId) }.getOrDefault(true)) {
            output.addAll(capabilities)
        }
    }
}
