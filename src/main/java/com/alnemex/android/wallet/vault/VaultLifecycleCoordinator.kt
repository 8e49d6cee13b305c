/*
 * Gates vault lifecycle reads and writes behind feature flags, checks inputs, and turns store,
 * codec and reducer exceptions into typed results instead of letting them escape. currentState and
 * dueVaults only read from the store. registerIntent checks a new intent against the stored
 * revision, state hash and outpoint before saving it. applyEvent works in stages: it parses the
 * event's binding, loads the checkpoint at the expected revision, runs the native reducer,
 * optionally matches an observed transaction to a stored intent, and writes with the checkpoint's
 * JSON as the expected prior state. Write outcomes pass through transitionResult, which rereads
 * the store to tell an idempotent repeat from a conflict.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.wallet.VaultLifecycleNativeAdapter
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import org.json.JSONException

/** Coordinates vault lifecycle state, intents and events against the store. */
class VaultLifecycleCoordinator(
    private val store: VaultLifecycleCoordinatorStore,
    nativeAdapterOverride: VaultLifecycleNativeAdapter? = null,
    private val configuration: WalletV2FeatureConfiguration = DisabledConfiguration,
) {
    /**
     * Because of lazy, the default native adapter is built only the first time applyEvent reaches
     * the reduce step. When an override is supplied, it is used instead.
     */
    private val nativeAdapter: VaultLifecycleNativeAdapter by lazy {
        nativeAdapterOverride ?: VaultLifecycleNativeAdapter()
    }

    /**
     * The checks run in a fixed order: coordinator flags, identifier format, store read, then the
     * per-template flag. A vault that exists but whose template is switched off reports Disabled,
     * not its state.
     */
    suspend fun currentState(
        walletRootId: String?,
        vaultId: String?,
    ): VaultLifecycleCoordinatorStateResult {
        if (!isCoordinatorEnabled()) return VaultLifecycleCoordinatorStateResult.Disabled
        if (!isIdentifier(walletRootId) || !isIdentifier(vaultId)) {
            return VaultLifecycleCoordinatorStateResult.Rejected
        }
        // This is a read, so both store exception types map to Rejected and never to Conflict.
        val state = try {
            store.state(walletRootId, vaultId)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorStateResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorStateResult.Rejected
        }
        return when {
            state == null -> VaultLifecycleCoordinatorStateResult.NotFound
            // Example: if only allowlistVaultEnabled is true, the coordinator is enabled, yet a
            // stored vault with template "savings_timelock_v1" still yields Disabled.
            !isTemplateEnabled(state.state.templateId) -> VaultLifecycleCoordinatorStateResult.Disabled
            else -> VaultLifecycleCoordinatorStateResult.State(state)
        }
    }

    suspend fun dueVaults(
        walletRootId: String?,
        atMillis: Long,
        limit: Int = DefaultDueLimit,
    ): VaultLifecycleCoordinatorDueResult {
        if (!isCoordinatorEnabled()) return VaultLifecycleCoordinatorDueResult.Disabled
        // Example: limit 0 or 33 is rejected, limit 32 passes, and any negative atMillis is
        // rejected.
        if (
            !isIdentifier(walletRootId) || atMillis < 0 ||
            limit !in 1..MaximumDueLimit
        ) {
            return VaultLifecycleCoordinatorDueResult.Rejected
        }
        // Only the templates whose flags are on are queried. isCoordinatorEnabled requires at
        // least one of these flags, so this list is never empty at this point.
        val templateIds = buildList {
            if (configuration.allowlistVaultEnabled) add("allowlist_vault_v1")
            if (configuration.savingsTimelockEnabled) add("savings_timelock_v1")
        }
        return try {
            VaultLifecycleCoordinatorDueResult.Vaults(
                store.dueStatesForTemplates(walletRootId, atMillis, templateIds, limit),
            )
        } catch (_: IllegalArgumentException) {
            VaultLifecycleCoordinatorDueResult.Rejected
        } catch (_: IllegalStateException) {
            VaultLifecycleCoordinatorDueResult.Rejected
        }
    }

    /**
     * The intent is saved only after flag, shape, status, concurrency and per-template value
     * checks all pass, in that order.
     */
    suspend fun registerIntent(
        intent: VaultLifecycleIntent,
    ): VaultLifecycleCoordinatorTransitionResult {
        if (!isCoordinatorEnabled()) return VaultLifecycleCoordinatorTransitionResult.Disabled
        try {
            intent.validate()
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        // Only new, unresolved Pending intents are accepted. ExternalSpend is never registered; it
        // is recognised only on the observation path, and only when no intent exists for the
        // transaction.
        if (
            intent.status != VaultLifecycleIntentStatus.Pending || intent.resolvedAtMillis != null ||
            intent.operation == VaultLifecycleOperation.ExternalSpend
        ) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        val current = try {
            store.state(intent.walletRootId, intent.vaultId)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } ?: return VaultLifecycleCoordinatorTransitionResult.NotFound
        if (!isTemplateEnabled(current.state.templateId)) {
            return VaultLifecycleCoordinatorTransitionResult.Disabled
        }
        // This is an optimistic concurrency check. Example: expectedRevision 4 while the store
        // holds revision 5 returns Conflict with the current state, so the caller can rebuild the
        // intent and retry.
        if (
            intent.expectedRevision != current.state.revision ||
            intent.expectedStateHash != current.stateHash ||
            intent.consumedOutpoint != current.state.contractOutpoint
        ) {
            return VaultLifecycleCoordinatorTransitionResult.Conflict(current)
        }
        // Each known template has its own minimum contractValue, and unknown templates get null,
        // which forces operationAllowed to false. Example: an allowlist vault holding 600_000 is
        // rejected, while one holding 600_001 may proceed.
        val minimumMembershipValue = when (current.state.templateId) {
            "allowlist_vault_v1" -> 600_001L
            "savings_timelock_v1" -> 250_001L
            else -> null
        }
        val operationAllowed = minimumMembershipValue != null &&
            current.state.contractValue >= minimumMembershipValue &&
            current.state.intentOperationSupported(intent.operation) &&
            current.state.intentOperationAllowed(intent.operation)
        if (!operationAllowed) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        // An IllegalStateException from the write is treated as losing a race, so the state is
        // reread and reported as a Conflict.
        val result = try {
            store.registerIntent(intent)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return currentConflict(intent.walletRootId, intent.vaultId, current)
        }
        // expected is the state read before the write, so Idempotent is reported only if the store
        // still holds exactly that state.
        return transitionResult(
            result = result,
            expected = current,
            walletRootId = intent.walletRootId,
            vaultId = intent.vaultId,
            currentFallback = current,
        )
    }

    suspend fun applyEvent(
        walletRootId: String?,
        vaultId: String?,
        eventJson: String?,
    ): VaultLifecycleCoordinatorTransitionResult {
        if (!isCoordinatorEnabled()) return VaultLifecycleCoordinatorTransitionResult.Disabled
        if (!isIdentifier(walletRootId) || !isIdentifier(vaultId)) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        // The light binding parse runs before the full decode, so a mismatched vault is rejected
        // before decoding the whole event. A null eventJson returns Rejected from inside the try.
        val expectedBinding = try {
            VaultLifecycleCoordinatorEventEnvelope.parseBinding(
                eventJson ?: return VaultLifecycleCoordinatorTransitionResult.Rejected,
            )
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: JSONException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        // The binding's vaultId must equal the argument. walletRootId is checked later, against
        // the checkpoint.
        if (expectedBinding.vaultId != vaultId) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        val event = try {
            VaultLifecycleEventCodec.decode(eventJson)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: JSONException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        // The binding from the full decode must equal the one from the light parse, so the two
        // parsers cannot disagree about which state the event targets.
        if (event.event.binding != expectedBinding) return VaultLifecycleCoordinatorTransitionResult.Rejected
        val current = try {
            store.state(walletRootId, vaultId)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } ?: return VaultLifecycleCoordinatorTransitionResult.NotFound
        if (!isTemplateEnabled(current.state.templateId)) {
            return VaultLifecycleCoordinatorTransitionResult.Disabled
        }
        // The reduction starts from the checkpoint at the binding's expected revision, not from
        // the current state. If that revision has no checkpoint, the result is a Conflict.
        val checkpoint = try {
            store.checkpointByRevision(
                walletRootId,
                vaultId,
                expectedBinding.expectedRevision,
            )
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } ?: return VaultLifecycleCoordinatorTransitionResult.Conflict(current)
        // The checkpoint must carry the hash the event expects, belong to the requested wallet and
        // vault, and share the current state's immutable identity.
        if (
            checkpoint.stateHash != expectedBinding.expectedStateHash ||
            checkpoint.state.walletRootId != walletRootId ||
            checkpoint.state.vaultId != vaultId ||
            !checkpoint.state.hasSameImmutableIdentity(current.state)
        ) {
            return VaultLifecycleCoordinatorTransitionResult.Conflict(current)
        }
        // The checkpoint's template must be enabled as well as the current state's template.
        if (!isTemplateEnabled(checkpoint.state.templateId)) {
            return VaultLifecycleCoordinatorTransitionResult.Disabled
        }

        // This same JSON is later passed as expectedStateJson, so the store writes only if its
        // prior state still matches the checkpoint.
        val stateJson = VaultLifecycleStateCodec.encode(checkpoint.state)
        val reducedStateJson = try {
            nativeAdapter.reduce(
                stateJson = stateJson,
                eventJson = eventJson,
                configuration = configuration,
            )
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: JSONException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }
        val reducedState = try {
            VaultLifecycleStateCodec.decode(reducedStateJson)
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: JSONException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        }

        // Fresh means the store still sits at the checkpoint, so the event is new. Replay means
        // the store already equals the reduced result, so the event was applied before. Any other
        // current state means the store moved on, which is a Conflict. Both comparisons use
        // equals.
        val observationMode = when (current) {
            checkpoint -> ObservationMode.Fresh
            reducedState -> ObservationMode.Replay
            else -> null
        } ?: return VaultLifecycleCoordinatorTransitionResult.Conflict(current)

        // Only TransitionObserved events need a matching intent. An ExternalSpend match carries no
        // intent id, so null is passed to the store.
        val observedIntentId = if (event.event.type == VaultLifecycleEventType.TransitionObserved) {
            when (
                val match = observationIntentMatch(
                    expected = checkpoint,
                    event = event.event,
                    mode = observationMode,
                    conflictState = current,
                )
            ) {
                is ObservationIntentMatch.Matched -> match.intentId
                ObservationIntentMatch.ExternalSpend -> null
                ObservationIntentMatch.Rejected ->
                    return VaultLifecycleCoordinatorTransitionResult.Rejected
                is ObservationIntentMatch.Conflict ->
                    return VaultLifecycleCoordinatorTransitionResult.Conflict(match.currentState)
            }
        } else {
            null
        }
        // IllegalStateException from either write is read as a concurrent change and reported with
        // the freshly reread state.
        val result = try {
            if (event.event.type == VaultLifecycleEventType.TransitionObserved) {
                store.applyObservation(
                    expectedStateJson = stateJson,
                    eventJson = eventJson,
                    nextStateJson = reducedStateJson,
                    matchedIntentId = observedIntentId,
                )
            } else {
                store.apply(
                    expectedStateJson = stateJson,
                    eventJson = eventJson,
                    nextStateJson = reducedStateJson,
                )
            }
        } catch (_: IllegalArgumentException) {
            return VaultLifecycleCoordinatorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return currentConflict(walletRootId, vaultId, current)
        }
        // expected is the reduced state. On a replay the store can answer Idempotent, and that
        // answer stands only if the stored state equals the reduced one.
        return transitionResult(
            result = result,
            expected = reducedState,
            walletRootId = walletRootId,
            vaultId = vaultId,
            currentFallback = current,
        )
    }

    /**
     * Looks up every intent stored for the observed transaction and decides which one, if any, the
     * observation resolves. Fresh mode looks for a matching Pending intent and otherwise falls
     * back to Cancelled or Expired ones. Replay mode requires exactly one Observed intent.
     */
    private suspend fun observationIntentMatch(
        expected: VaultLifecycleStoredState,
        event: VaultLifecycleEvent,
        mode: ObservationMode,
        conflictState: VaultLifecycleStoredState,
    ): ObservationIntentMatch {
        // The event must carry operation, transaction id and consumed outpoint; requireNotNull
        // throws IllegalArgumentException if any is missing.
        val operation = requireNotNull(event.operation)
        val observedTransactionId = requireNotNull(event.transactionId)
        val observedOutpoint = requireNotNull(event.consumedOutpoint)
        // Unlike most store reads in this class, a failure here yields Conflict with the caller's
        // current state, not Rejected.
        val records = try {
            store.intentsByTransaction(
                walletRootId = expected.state.walletRootId,
                vaultId = expected.state.vaultId,
                transactionId = observedTransactionId,
            )
        } catch (_: IllegalArgumentException) {
            return ObservationIntentMatch.Conflict(conflictState)
        } catch (_: IllegalStateException) {
            return ObservationIntentMatch.Conflict(conflictState)
        }
        // An ExternalSpend observation is accepted only when no intent exists for the transaction.
        // Any stored intent turns it into Rejected.
        if (operation == VaultLifecycleOperation.ExternalSpend) {
            return if (records.isEmpty()) {
                ObservationIntentMatch.ExternalSpend
            } else {
                ObservationIntentMatch.Rejected
            }
        }
        if (records.isEmpty()) return ObservationIntentMatch.Rejected
        // Every record found for the transaction must match the observed binding.
        val bindingConsistent = records.all { record ->
            record.walletRootId == expected.state.walletRootId &&
                record.vaultId == expected.state.vaultId &&
                record.transactionId == observedTransactionId &&
                record.consumedOutpoint == observedOutpoint &&
                record.operation == operation
        }
        if (!bindingConsistent) return ObservationIntentMatch.Rejected
        // The observed outpoint must be the contract outpoint of the checkpoint being reduced.
        if (observedOutpoint != expected.state.contractOutpoint) {
            return ObservationIntentMatch.Rejected
        }

        // On replay, exactly one intent must already be Observed against this checkpoint's
        // revision and hash. Zero or two matches are rejected.
        if (mode == ObservationMode.Replay) {
            val observed = records.filter { record ->
                record.status == VaultLifecycleIntentStatus.Observed &&
                    record.expectedRevision == expected.state.revision &&
                    record.expectedStateHash == expected.stateHash
            }
            return if (observed.size == 1) {
                ObservationIntentMatch.Matched(observed.single().intentId)
            } else {
                ObservationIntentMatch.Rejected
            }
        }

        // Only Pending intents built against this exact checkpoint can match directly. Two such
        // intents are ambiguous and are rejected.
        val pending = records.filter { record ->
            record.status == VaultLifecycleIntentStatus.Pending &&
                record.expectedRevision == expected.state.revision &&
                record.expectedStateHash == expected.stateHash
        }
        if (pending.size > 1) return ObservationIntentMatch.Rejected
        // A pending record that does not match the current checkpoint rejects the
        // observation instead of falling back to Cancelled/Expired records.
        if (pending.isEmpty() && records.any { record ->
                record.status == VaultLifecycleIntentStatus.Pending
            }
        ) {
            return ObservationIntentMatch.Rejected
        }
        if (pending.size == 1) return ObservationIntentMatch.Matched(pending.single().intentId)

        // Cancelled and Expired intents are the fallback, used only when no Pending intent exists
        // at all.
        val terminal = records.filter { record ->
            record.status == VaultLifecycleIntentStatus.Cancelled ||
                record.status == VaultLifecycleIntentStatus.Expired
        }.filter { record ->
            if (event.occurredAtMillis < record.createdAtMillis) return@filter false
            // The returns inside this lambda leave observationIntentMatch itself. A missing
            // checkpoint, or one inconsistent for any single candidate, rejects the whole
            // observation rather than just that record.
            val checkpoint = try {
                store.checkpointByRevision(
                    walletRootId = record.walletRootId,
                    vaultId = record.vaultId,
                    revision = record.expectedRevision,
                )
            } catch (_: IllegalArgumentException) {
                return ObservationIntentMatch.Conflict(conflictState)
            } catch (_: IllegalStateException) {
                return ObservationIntentMatch.Conflict(conflictState)
            } ?: return ObservationIntentMatch.Rejected
            // The candidate's own checkpoint must share the vault's identity, and its outpoint
            // must match the record, the expected checkpoint and the current state. Its operation
            // must also be allowed from that checkpoint.
            val consistent = checkpoint.stateHash == record.expectedStateHash &&
                checkpoint.state.hasSameImmutableIdentity(expected.state) &&
                checkpoint.state.contractOutpoint == record.consumedOutpoint &&
                checkpoint.state.contractOutpoint == expected.state.contractOutpoint &&
                expected.state.contractOutpoint == conflictState.state.contractOutpoint &&
                checkpoint.state.intentOperationAllowed(record.operation)
            if (!consistent) return ObservationIntentMatch.Rejected
            true
        }
        // The winner has the highest expectedRevision, then the latest createdAtMillis, then the
        // largest intentId. Example: revisions 3 and 5 pick 5; equal revisions created at 100 and
        // 200 pick the one created at 200.
        return terminal.maxWithOrNull(
            compareBy(
                VaultLifecycleIntent::expectedRevision,
                VaultLifecycleIntent::createdAtMillis,
                VaultLifecycleIntent::intentId,
            ),
        )?.let { ObservationIntentMatch.Matched(it.intentId) }
            ?: ObservationIntentMatch.Rejected
    }

    /**
     * Turns a store write outcome into a coordinator result. Applied trusts the expected state
     * without rereading, Idempotent rereads and requires equality, and Conflict rereads for the
     * latest state.
     */
    private suspend fun transitionResult(
        result: VaultLifecycleWriteResult,
        expected: VaultLifecycleStoredState,
        walletRootId: String,
        vaultId: String,
        currentFallback: VaultLifecycleStoredState,
    ): VaultLifecycleCoordinatorTransitionResult = when (result) {
        VaultLifecycleWriteResult.Applied -> {
            VaultLifecycleCoordinatorTransitionResult.Applied(expected)
        }

        VaultLifecycleWriteResult.Idempotent -> {
            val current = try {
                store.state(walletRootId, vaultId)
            } catch (_: IllegalArgumentException) {
                return VaultLifecycleCoordinatorTransitionResult.Conflict(currentFallback)
            } catch (_: IllegalStateException) {
                return VaultLifecycleCoordinatorTransitionResult.Conflict(currentFallback)
            }
            // If the store reports a repeat but now holds something other than the expected state,
            // a Conflict is returned with what it holds.
            if (current == expected) {
                VaultLifecycleCoordinatorTransitionResult.Idempotent(expected)
            } else {
                VaultLifecycleCoordinatorTransitionResult.Conflict(current)
            }
        }

        VaultLifecycleWriteResult.Conflict -> {
            currentConflict(walletRootId, vaultId, currentFallback)
        }
    }

    /**
     * Rereads the vault so a Conflict shows the newest state. If the read throws, it falls back to
     * the state the caller already had.
     */
    private suspend fun currentConflict(
        walletRootId: String,
        vaultId: String,
        fallback: VaultLifecycleStoredState,
    ): VaultLifecycleCoordinatorTransitionResult.Conflict =
        VaultLifecycleCoordinatorTransitionResult.Conflict(
            try {
                store.state(walletRootId, vaultId)
            } catch (_: IllegalArgumentException) {
                fallback
            } catch (_: IllegalStateException) {
                fallback
            },
        )

    /**
     * Only the two known template ids can be enabled. null or any other id is always false.
     */
    private fun isTemplateEnabled(templateId: String?): Boolean {
        return when (templateId) {
            "allowlist_vault_v1" -> configuration.allowlistVaultEnabled
            "savings_timelock_v1" -> configuration.savingsTimelockEnabled
            else -> false
        }
    }

    /**
     * Requires both base flags plus at least one template flag. With DisabledConfiguration this is
     * false, so every public method returns Disabled.
     */
    private fun isCoordinatorEnabled(): Boolean =
        configuration.foundationEnabled &&
            configuration.toccataContractExecutionEnabled &&
            (configuration.allowlistVaultEnabled || configuration.savingsTimelockEnabled)

    /**
     * Fresh means the event is being applied for the first time; Replay means the store already
     * holds its result.
     */
    private enum class ObservationMode { Fresh, Replay }

    /**
     * Internal outcome of intent matching, which applyEvent maps onto the public result types.
     */
    private sealed interface ObservationIntentMatch {
        data class Matched(val intentId: String) : ObservationIntentMatch
        object ExternalSpend : ObservationIntentMatch
        object Rejected : ObservationIntentMatch
        data class Conflict(val currentState: VaultLifecycleStoredState) : ObservationIntentMatch
    }

    companion object {
        // Only the first two flags are passed; the rest keep their defaults.
        private val DisabledConfiguration = WalletV2FeatureConfiguration(false, false)

        /**
         * The default must stay within 1..MaximumDueLimit, or calls to dueVaults that omit limit
         * would be rejected.
         */
        const val DefaultDueLimit = 16
        const val MaximumDueLimit = 32
        const val MaximumEventJsonBytes = 32_768
    }
}

/**
 * The contract lets callers treat value as non-null after a true result, which is why the store
 * calls above accept String? arguments. Format checks are delegated to requireVaultIdentifier,
 * whose IllegalArgumentException becomes false.
 */
@OptIn(ExperimentalContracts::class)
private fun isIdentifier(value: String?): Boolean {
    contract { returns(true) implies (value != null) }
    if (value == null) return false
    return try {
        requireVaultIdentifier(value)
        true
    } catch (_: IllegalArgumentException) {
        false
    }
}
