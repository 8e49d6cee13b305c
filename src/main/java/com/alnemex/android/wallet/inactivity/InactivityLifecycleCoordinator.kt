/*
 * Runs an inactivity vault's lifecycle on top of a store, and only while the feature flags allow
 * it. Every entry point first checks identifiers. It then reads the stored state and checks it
 * again by recomputing its native state hash, before it returns data or attempts a write. Chain
 * events go through one path: parse, find the state the event expects, check the event's shape,
 * attest any reorg checkpoint, reduce natively, cross-check the result, match an observation
 * intent, then write using the expected revision and hash. Store, parse and native failures
 * surface as Rejected or Conflict results, so only those three exception types are absorbed.
 */
package com.alnemex.android.wallet.inactivity

import com.alnemex.android.wallet.InactivityVaultLifecycleNativeAdapter
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import org.json.JSONException

/**
 * Depends on the store for every read and compare-and-set write. The native adapter hashes and
 * reduces states, and the configuration decides through isEnabled whether any public call does
 * work.
 */
class InactivityLifecycleCoordinator(
  private val store: InactivityLifecycleCoordinatorStore,
  nativeAdapterOverride: InactivityVaultLifecycleNativeAdapter? = null,
  private val configuration: WalletV2FeatureConfiguration = DisabledConfiguration,
) {
  /**
   * Lazy, so the adapter is built only on first use, which always comes after the isEnabled and
   * identifier checks. When an override is supplied, the default constructor is never called.
   */
  private val nativeAdapter: InactivityVaultLifecycleNativeAdapter
    by lazy { nativeAdapterOverride ?: InactivityVaultLifecycleNativeAdapter() }

  /**
   * Maps a store read to a result. A failed read or a stored state that fails strict checking
   * gives Rejected, and a successful read with no row gives NotFound.
   */
  suspend fun currentState(
    walletRootId: String,
    vaultId: String,
  ): InactivityLifecycleCoordinatorStateResult {
    if (!isEnabled) return InactivityLifecycleCoordinatorStateResult.Disabled
    if (!walletRootId.isIdentifier() || !vaultId.isIdentifier()) {
      return InactivityLifecycleCoordinatorStateResult.Rejected
    }
    return when (val read = readCurrent(walletRootId, vaultId)) {
      is CurrentStateRead.Failed -> InactivityLifecycleCoordinatorStateResult.Rejected
      is CurrentStateRead.Success -> {
        // A successful read that returns null means the vault has no row, which is distinct from a
        // failed read.
        val state = read.state ?: return InactivityLifecycleCoordinatorStateResult.NotFound
        // Recomputes the hash and checks the template and ids, so a corrupted or mismatched row is
        // reported as Rejected rather than returned.
        if (!state.isStrictStoredState(walletRootId, vaultId)) {
          InactivityLifecycleCoordinatorStateResult.Rejected
        } else {
          InactivityLifecycleCoordinatorStateResult.State(state)
        }
      }
    }
  }

  /**
   * Accepts the store's answer only if it is at most limit long and ordered by nextCheckAtMillis,
   * then vaultId. Each entry must also pass strict checks, be non-terminal and be due by atMillis.
   * For example, with atMillis 1000, entries (900,"b") then (900,"a") fail the order check, so the
   * whole batch is Rejected.
   */
  @Suppress("TooGenericExceptionCaught")
  suspend fun dueVaults(
    walletRootId: String,
    atMillis: Long,
    limit: Int = DefaultDueLimit,
  ): InactivityLifecycleCoordinatorDueResult {
    if (!isEnabled) return InactivityLifecycleCoordinatorDueResult.Disabled
    // limit must lie in 1..32. DefaultDueLimit of 16 satisfies this, and 0 or 33 are rejected
    // before the store is called.
    if (!walletRootId.isIdentifier() || atMillis < 0L || limit !in 1..MaximumDueLimit) {
      return InactivityLifecycleCoordinatorDueResult.Rejected
    }
    return try {
      val result = store.dueStates(walletRootId, atMillis, limit)
      if (
        result.size > limit ||
        result != result.sortedWith(
          compareBy(
            { it.state.nextCheckAtMillis },
            { it.state.vaultId },
          ),
        ) ||
        result.any {
          // Passes each entry's own vaultId, so this checks the wallet root, template, validity
          // and hash, but does not tie the entry to a particular vault.
          !it.isStrictStoredState(walletRootId, it.state.vaultId) ||
            it.state.status.isTerminal ||
            it.state.nextCheckAtMillis > atMillis
        }
      ) {
        InactivityLifecycleCoordinatorDueResult.Rejected
      } else {
        InactivityLifecycleCoordinatorDueResult.Vaults(result)
      }
    } catch (_: IllegalArgumentException) {
      InactivityLifecycleCoordinatorDueResult.Rejected
    } catch (_: IllegalStateException) {
      InactivityLifecycleCoordinatorDueResult.Rejected
    }
  }

  /**
   * Registers a new pending intent against the exact revision, hash and contract outpoint the
   * caller saw. A stale view returns Conflict carrying the current state so the caller can rebuild
   * the intent.
   */
  @Suppress("TooGenericExceptionCaught")
  suspend fun registerIntent(intent: InactivityLifecycleIntent): InactivityLifecycleCoordinatorTransitionResult {
    if (!isEnabled) return InactivityLifecycleCoordinatorTransitionResult.Disabled
    try {
      intent.validate()
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // Only fresh PENDING, unresolved intents are accepted. EXTERNAL_SPEND is excluded, and the
    // candidate transaction may not be the one that created the contract outpoint.
    if (
      intent.status != InactivityIntentStatus.PENDING ||
      intent.resolvedAtMillis != null ||
      intent.operation == InactivityLifecycleOperation.EXTERNAL_SPEND ||
      intent.candidateTransactionId == intent.contractOutpoint.transactionId
    ) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val current = when (val read = readCurrent(intent.walletRootId, intent.vaultId)) {
      is CurrentStateRead.Failed -> return InactivityLifecycleCoordinatorTransitionResult.Rejected
      is CurrentStateRead.Success ->
        read.state ?: return InactivityLifecycleCoordinatorTransitionResult.NotFound
    }
    if (!current.isStrictStoredState(intent.walletRootId, intent.vaultId)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // Optimistic concurrency check. A mismatch in any of the three values means the caller's view
    // is outdated, so the result is Conflict rather than Rejected.
    if (
      intent.expectedRevision != current.state.revision ||
      intent.expectedStateHash != current.stateHash ||
      intent.contractOutpoint != current.state.contractOutpoint
    ) {
      return InactivityLifecycleCoordinatorTransitionResult.Conflict(current)
    }
    // Checked after the concurrency check, so an outdated caller learns about the conflict first.
    if (!current.state.acceptsIntent(intent.operation)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val result = try {
      store.registerIntent(intent)
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: IllegalStateException) {
      // An IllegalStateException from the store is treated as a concurrent change, and the state
      // is re-read to report it.
      return currentConflict(intent.walletRootId, intent.vaultId, current)
    }
    // Registering an intent leaves the vault state unchanged, so current serves as both the
    // expected result and the conflict fallback.
    return result.toTransitionResult(current, intent.walletRootId, intent.vaultId, current)
  }

  /**
   * Only CANCELLED is accepted as a resolution here, and resolvedAtMillis must be non-negative. No
   * revision check is made here; whether the intent exists and can be resolved is left to the
   * store.
   */
  @Suppress("TooGenericExceptionCaught")
  suspend fun resolveIntent(
    walletRootId: String,
    vaultId: String,
    intentId: String,
    status: InactivityIntentStatus,
    resolvedAtMillis: Long,
  ): InactivityLifecycleCoordinatorTransitionResult {
    if (!isEnabled) return InactivityLifecycleCoordinatorTransitionResult.Disabled
    if (
      !walletRootId.isIdentifier() || !vaultId.isIdentifier() || !intentId.isIdentifier() ||
      status != InactivityIntentStatus.CANCELLED || resolvedAtMillis < 0L
    ) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val current = when (val read = readCurrent(walletRootId, vaultId)) {
      is CurrentStateRead.Failed -> return InactivityLifecycleCoordinatorTransitionResult.Rejected
      is CurrentStateRead.Success ->
        read.state ?: return InactivityLifecycleCoordinatorTransitionResult.NotFound
    }
    if (!current.isStrictStoredState(walletRootId, vaultId)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val result = try {
      store.resolveIntent(walletRootId, vaultId, intentId, status, resolvedAtMillis)
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: IllegalStateException) {
      return currentConflict(walletRootId, vaultId, current)
    }
    return result.toTransitionResult(current, walletRootId, vaultId, current)
  }

  /**
   * Applies one chain event to a vault. The event may target the current state or, as a replay, an
   * older checkpointed state. The native reducer decides the next state, and the result is checked
   * against the event before the store writes it with compare-and-set.
   */
  @Suppress("LongMethod", "ReturnCount", "TooGenericExceptionCaught")
  suspend fun applyEvent(
    walletRootId: String,
    vaultId: String,
    eventJson: String,
  ): InactivityLifecycleCoordinatorTransitionResult {
    if (!isEnabled) return InactivityLifecycleCoordinatorTransitionResult.Disabled
    if (!walletRootId.isIdentifier() || !vaultId.isIdentifier()) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // Malformed JSON, failed validation or missing fields all give Rejected. Parsing happens
    // before any store access.
    val parsed = try {
      InactivityLifecycleCoordinatorJson.parseEvent(eventJson)
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: IllegalStateException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: JSONException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // The event's binding must name this vault. The wallet root is tied in later through the
    // strict checks on the expected state.
    if (parsed.binding.vaultId != vaultId) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val current = when (val read = readCurrent(walletRootId, vaultId)) {
      is CurrentStateRead.Failed -> return InactivityLifecycleCoordinatorTransitionResult.Rejected
      is CurrentStateRead.Success ->
        read.state ?: return InactivityLifecycleCoordinatorTransitionResult.NotFound
    }
    if (!current.isStrictStoredState(walletRootId, vaultId)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // The expected state is either the current state or the checkpoint at the event's expected
    // revision. If neither matches the event's revision and hash, the caller's view has diverged,
    // so the result is Conflict.
    val expected = expectedState(parsed.binding, current)
      ?: return InactivityLifecycleCoordinatorTransitionResult.Conflict(current)
    if (!expected.isStrictStoredState(walletRootId, vaultId) || !eventMatchesExpected(parsed, expected)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // Needed only for REORG events. For every other type it returns NotNeeded, and
    // attestedPreviousState stays null.
    val reorgCheckpoint = reorgCheckpoint(parsed, expected, walletRootId, vaultId)
    if (reorgCheckpoint is ReorgCheckpoint.Rejected) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    val attestedPreviousState = (reorgCheckpoint as? ReorgCheckpoint.Attested)?.state
    // The reducer's input is re-encoded from the verified expected state rather than taken from
    // the event.
    val expectedJson = InactivityLifecycleCoordinatorJson.encodeState(expected)

    @Suppress("TooGenericExceptionCaught")
    val nextState = try {
      // Hashes the raw event JSON as received, so the stored event hash covers exactly what was
      // parsed.
      val eventHash = nativeAdapter.eventHash(eventJson, configuration)
      val nextJson = nativeAdapter.reduce(
        expectedJson,
        eventJson,
        configuration,
      )
      // The state hash is computed over the reducer's own output JSON, and validate() runs before
      // the state is trusted for any comparison.
      val decoded = InactivityLifecycleCoordinatorJson.decodeState(nextJson)
      InactivityStoredState(
        state = decoded.state,
        beneficiaries = decoded.beneficiaries,
        stateHash = nativeAdapter.stateHash(nextJson, configuration),
      ).also { it.validate() } to eventHash
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: IllegalStateException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: JSONException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }

    val (candidate, eventHash) = nextState
    // Builds the log record from expected to candidate. A record that fails validation means the
    // transition cannot be persisted, so the result is Rejected.
    val event = candidate.persistenceEvent(parsed, expected, eventHash, attestedPreviousState)
      ?: return InactivityLifecycleCoordinatorTransitionResult.Rejected
    // Checks that the reducer's output agrees with what the event claims, beyond the reducer's own
    // rules.
    if (!candidate.resultMatchesEvent(expected, parsed, event, attestedPreviousState)) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    }
    // A store still at the expected state sees the event fresh; one already at the result is a replay.
    val observationMode = when (current) {
      expected -> ObservationMode.FRESH
      // Example: current is at revision 5, and the event expects checkpoint revision 4. expected
      // is then the checkpoint, so FRESH is impossible. If the reduced candidate equals current,
      // this is a REPLAY; any other current state is a Conflict.
      candidate -> ObservationMode.REPLAY
      else -> return InactivityLifecycleCoordinatorTransitionResult.Conflict(current)
    }
    // Only TRANSITION_OBSERVED events link to an intent. EXTERNAL_SPEND observations carry a null
    // intent id.
    val intentId = if (parsed.type != InactivityLifecycleEventType.TRANSITION_OBSERVED) {
      null
    } else {
      when (val match = parsed.matchingObservationIntent(expected, observationMode)) {
        is ObservationIntentMatch.Winner -> match.intentId
        ObservationIntentMatch.ExternalSpend -> null
        // The state is re-read before rejecting. If the store has moved since it was checked, the
        // mismatch may come from that change, so Conflict with the newer state is reported
        // instead.
        ObservationIntentMatch.Rejected -> {
          val read = readCurrent(walletRootId, vaultId)
          val latest = (read as? CurrentStateRead.Success)?.state
          return if (read is CurrentStateRead.Success && latest != current) {
            InactivityLifecycleCoordinatorTransitionResult.Conflict(latest)
          } else {
            InactivityLifecycleCoordinatorTransitionResult.Rejected
          }
        }
        // Conflict here means the intent lookup itself failed in the store.
        ObservationIntentMatch.Conflict -> return InactivityLifecycleCoordinatorTransitionResult.Conflict(current)
      }
    }
    // The expected revision and hash act as compare-and-set keys. A concurrent writer makes the
    // store report CONFLICT or throw IllegalStateException instead of overwriting.
    val result = try {
      if (parsed.type != InactivityLifecycleEventType.TRANSITION_OBSERVED) {
        store.apply(expected.state.revision, expected.stateHash, expected, candidate, event)
      } else {
        store.applyObservation(
          expected.state.revision,
          expected.stateHash,
          expected,
          candidate,
          event,
          intentId,
        )
      }
    } catch (_: IllegalArgumentException) {
      return InactivityLifecycleCoordinatorTransitionResult.Rejected
    } catch (_: IllegalStateException) {
      // An IllegalStateException is treated as a lost race, and the latest state is reported.
      return currentConflict(walletRootId, vaultId, current)
    }
    // The candidate is what an APPLIED write produced, and it is also what an idempotent re-read
    // must equal.
    return result.toTransitionResult(candidate, walletRootId, vaultId, current)
  }

  /**
   * Example: the binding expects revision 3. If current is at 3, current is used only if its hash
   * matches. If current is at 2, the event is ahead of the store and null is returned. If current
   * is at 5, the checkpoint at 3 is fetched and must carry the expected hash.
   */
  @Suppress("ReturnCount", "TooGenericExceptionCaught")
  private suspend fun expectedState(
    binding: InactivityLifecycleEventBinding,
    current: InactivityStoredState,
  ): InactivityStoredState? {
    if (current.state.revision == binding.expectedRevision) {
      return current.takeIf { current.stateHash == binding.expectedStateHash }
    }
    if (current.state.revision < binding.expectedRevision) return null
    return try {
      store.checkpointState(
        current.state.walletRootId,
        current.state.vaultId,
        binding.expectedRevision,
      )
        ?.takeIf { checkpoint ->
          checkpoint.stateHash == binding.expectedStateHash
        }
    } catch (_: IllegalArgumentException) {
      null
    } catch (_: IllegalStateException) {
      null
    }
  }

  /**
   * Checks the event against the expected state: ids, revision, hash and non-decreasing time, then
   * rules for each event type. A missing required field makes requireNotNull throw
   * IllegalArgumentException, which turns into false, as does an ArithmeticException from the
   * shape checks.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun eventMatchesExpected(
    parsed: InactivityLifecycleParsedChainEvent,
    expected: InactivityStoredState,
  ): Boolean = try {
    parsed.binding.vaultId == expected.state.vaultId &&
      parsed.binding.expectedRevision == expected.state.revision &&
      parsed.binding.expectedStateHash == expected.stateHash &&
      parsed.occurredAtMillis >= expected.state.updatedAtMillis &&
      when (parsed.type) {
        // Observed scores may not move backwards. With contractBlockDaaScore 100 and
        // lastObservedDaaScore 150, an observation of 140 fails, while 150 passes.
        InactivityLifecycleEventType.OBSERVE_UNSPENT -> {
          val observed = requireNotNull(parsed.observedDaaScore)
          observed >= expected.state.contractBlockDaaScore &&
            (expected.state.lastObservedDaaScore == null || observed >= expected.state.lastObservedDaaScore)
        }
        InactivityLifecycleEventType.RESCHEDULE -> !expected.state.status.isTerminal
        // A reorg may only undo the transition recorded last, identified by both its transaction
        // and its block.
        InactivityLifecycleEventType.REORG -> {
          parsed.transactionId == expected.state.lastTransitionTransactionId &&
            parsed.blockHash == expected.state.lastTransitionBlockHash
        }
        InactivityLifecycleEventType.TRANSITION_OBSERVED -> {
          val operation = requireNotNull(parsed.operation)
          val transactionId = requireNotNull(parsed.transactionId)
          val consumed = requireNotNull(parsed.consumedOutpoint)
          val observed = requireNotNull(parsed.observedDaaScore)
          // The spend must consume the current contract outpoint with a different transaction. It
          // must also be an operation the state accepts, unless it is an external spend.
          !expected.state.status.isTerminal &&
            consumed == expected.state.contractOutpoint &&
            consumed.transactionId != transactionId &&
            observed >= expected.state.contractBlockDaaScore &&
            (expected.state.lastObservedDaaScore == null || observed >= expected.state.lastObservedDaaScore) &&
            (
              operation == InactivityLifecycleOperation.EXTERNAL_SPEND ||
                expected.state.acceptsIntent(operation)
            ) &&
            expected.transitionShapeMatchesExpected(parsed)
        }
      }
  } catch (_: IllegalArgumentException) {
    false
  } catch (_: ArithmeticException) {
    false
  }

  /**
   * Checks operation-specific shape. CANCEL and EXTERNAL_SPEND have no extra constraints. REFRESH
   * must produce a successor at index 0 of the spending transaction. Example: value 10000 with
   * minerFee 300 gives 9700; block score 500 with delay 1000 gives readyDaaScore 1500; heartbeat 4
   * becomes 5.
   */
  private fun InactivityStoredState.transitionShapeMatchesExpected(
    parsed: InactivityLifecycleParsedChainEvent,
  ): Boolean = when (requireNotNull(parsed.operation)) {
    InactivityLifecycleOperation.CANCEL,
    InactivityLifecycleOperation.EXTERNAL_SPEND,
    -> true
    InactivityLifecycleOperation.REFRESH -> {
      val successor = requireNotNull(parsed.successor)
      successor.outpoint.transactionId == parsed.transactionId &&
        successor.outpoint.index == 0L &&
        successor.outpoint != state.contractOutpoint &&
        successor.covenantId == state.covenantId &&
        successor.contractValue == checkedSubtract(state.contractValue, state.minerFee) &&
        successor.contractScriptHash != state.contractScriptHash &&
        successor.contractBlockDaaScore <= requireNotNull(parsed.observedDaaScore) &&
        successor.readyDaaScore == checkedAdd(successor.contractBlockDaaScore, state.inactivityDelayDaa) &&
        successor.heartbeatCounter == checkedAdd(state.heartbeatCounter, 1L)
    }
    // Recovery is allowed only once the observed score reaches readyDaaScore, and with a bounty no
    // larger than maxExecutorBounty.
    InactivityLifecycleOperation.RECOVERY ->
      requireNotNull(parsed.observedDaaScore) >= state.readyDaaScore &&
        requireNotNull(parsed.executorBounty) <= state.maxExecutorBounty
  }

  /**
   * Accepts a reorg only if the previous state supplied in the event hashes natively to expected's
   * previousStateHash. It must also belong to this vault, be non-terminal and older, and keep the
   * same immutable policy and beneficiaries. It must then equal the store's own checkpoint at that
   * revision exactly.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun reorgCheckpoint(
    parsed: InactivityLifecycleParsedChainEvent,
    expected: InactivityStoredState,
    walletRootId: String,
    vaultId: String,
  ): ReorgCheckpoint {
    if (parsed.type != InactivityLifecycleEventType.REORG) return ReorgCheckpoint.NotNeeded
    val supplied = parsed.previousState ?: return ReorgCheckpoint.Rejected
    val encoded = try {
      InactivityLifecycleCoordinatorJson.encodeState(supplied.state, supplied.beneficiaries)
    } catch (_: IllegalArgumentException) {
      return ReorgCheckpoint.Rejected
    }
    val previous = InactivityStoredState(
      state = supplied.state,
      beneficiaries = supplied.beneficiaries,
      stateHash = try {
        nativeAdapter.stateHash(encoded, configuration)
      } catch (_: IllegalArgumentException) {
        return ReorgCheckpoint.Rejected
      } catch (_: IllegalStateException) {
        return ReorgCheckpoint.Rejected
      },
    )
    val valid = previous.state.walletRootId == walletRootId &&
      previous.state.vaultId == vaultId &&
      !previous.state.status.isTerminal &&
      previous.state.revision < expected.state.revision &&
      previous.stateHash == expected.state.previousStateHash &&
      previous.state.hasSameImmutablePolicy(expected.state) &&
      previous.beneficiaries == expected.beneficiaries
    if (!valid) return ReorgCheckpoint.Rejected
    val attested = try {
      store.checkpointState(walletRootId, vaultId, previous.state.revision)
    } catch (_: IllegalArgumentException) {
      return ReorgCheckpoint.Rejected
    } catch (_: IllegalStateException) {
      return ReorgCheckpoint.Rejected
    }
    // Comparing the full stored state means that a hash match alone is not enough; every field
    // must agree with the store's record.
    return if (attested != null && attested == previous) {
      ReorgCheckpoint.Attested(attested)
    } else {
      ReorgCheckpoint.Rejected
    }
  }

  /**
   * Links the expected and resulting revisions and hashes under the event's id and hash.
   * restoredCheckpointRevision is set only when a reorg checkpoint was attested.
   */
  @Suppress("LongParameterList", "TooGenericExceptionCaught")
  private fun InactivityStoredState.persistenceEvent(
    parsed: InactivityLifecycleParsedChainEvent,
    expected: InactivityStoredState,
    eventHash: String,
    reorgPreviousState: InactivityStoredState?,
  ): InactivityLifecycleEvent? = try {
    InactivityLifecycleEvent(
      walletRootId = expected.state.walletRootId,
      vaultId = expected.state.vaultId,
      eventId = parsed.binding.eventId,
      eventHash = eventHash,
      type = parsed.type,
      operation = parsed.operation,
      expectedRevision = expected.state.revision,
      resultingRevision = state.revision,
      previousStateHash = expected.stateHash,
      resultingStateHash = stateHash,
      transactionId = parsed.transactionId,
      blockHash = parsed.blockHash,
      observedDaaScore = parsed.observedDaaScore,
      occurredAtMillis = parsed.occurredAtMillis,
      restoredCheckpointRevision = reorgPreviousState?.state?.revision,
    ).also { it.validate() }
  } catch (_: IllegalArgumentException) {
    null
  }

  /**
   * validateInactivityTransition throws on an invalid transition, and that becomes false. The
   * remaining checks require the result to copy the event's timestamps, scores and bounty. A
   * REFRESH must also adopt every successor field, and a REORG must match the attested checkpoint.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun InactivityStoredState.resultMatchesEvent(
    expected: InactivityStoredState,
    parsed: InactivityLifecycleParsedChainEvent,
    event: InactivityLifecycleEvent,
    reorgPreviousState: InactivityStoredState?,
  ): Boolean = try {
    validateInactivityTransition(expected, this, event)
    state.updatedAtMillis == parsed.occurredAtMillis &&
      state.nextCheckAtMillis == parsed.nextCheckAtMillis &&
      when (parsed.type) {
        InactivityLifecycleEventType.OBSERVE_UNSPENT ->
          state.lastObservedDaaScore == parsed.observedDaaScore
        InactivityLifecycleEventType.RESCHEDULE -> true
        InactivityLifecycleEventType.TRANSITION_OBSERVED -> {
          state.lastObservedDaaScore == parsed.observedDaaScore &&
            state.terminalExecutorBounty == parsed.executorBounty &&
            (
              parsed.operation != InactivityLifecycleOperation.REFRESH ||
                requireNotNull(parsed.successor).let { successor ->
                  state.contractOutpoint == successor.outpoint &&
                    state.covenantId == successor.covenantId &&
                    state.contractValue == successor.contractValue &&
                    state.contractScriptHash == successor.contractScriptHash &&
                    state.contractBlockDaaScore == successor.contractBlockDaaScore &&
                    state.readyDaaScore == successor.readyDaaScore &&
                    state.heartbeatCounter == successor.heartbeatCounter
                }
              )
        }
        InactivityLifecycleEventType.REORG -> {
          validateAttestedInactivityReorgRestoration(
            this,
            requireNotNull(reorgPreviousState),
            event,
          )
          // Reached only if every require in the restoration check passed.
          true
        }
      }
  } catch (_: IllegalArgumentException) {
    false
  } catch (_: IllegalStateException) {
    false
  }

  /**
   * Finds the intent that an observed spend fulfils. Rows come from a store lookup capped at 128.
   * A failed lookup gives Conflict, while too many rows, or any row for another vault or outpoint
   * or naming another transaction, gives Rejected.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun InactivityLifecycleParsedChainEvent.matchingObservationIntent(
    expected: InactivityStoredState,
    mode: ObservationMode,
  ): ObservationIntentMatch {
    val operation = requireNotNull(this.operation)
    val candidateTransactionId = requireNotNull(transactionId)
    val intents = try {
      store.observationIntents(
        expected.state.walletRootId,
        expected.state.vaultId,
        expected.state.contractOutpoint,
        candidateTransactionId,
        MaximumIntentLookupRows,
      )
    } catch (_: IllegalArgumentException) {
      return ObservationIntentMatch.Conflict
    } catch (_: IllegalStateException) {
      return ObservationIntentMatch.Conflict
    }
    if (
      intents.size > MaximumIntentLookupRows ||
      intents.any { intent ->
        intent.walletRootId != expected.state.walletRootId ||
          intent.vaultId != expected.state.vaultId ||
          intent.contractOutpoint != expected.state.contractOutpoint ||
          (
            intent.candidateTransactionId != null &&
              intent.candidateTransactionId != candidateTransactionId
            )
      }
    ) {
      return ObservationIntentMatch.Rejected
    }
    // An external spend is rejected if any intent names this transaction, or if any untargeted
    // intent is still pending or cancelled. Such a spend could belong to a known intent.
    if (operation == InactivityLifecycleOperation.EXTERNAL_SPEND) {
      return if (
        intents.any {
          it.candidateTransactionId == candidateTransactionId ||
            (
              it.candidateTransactionId == null &&
                it.status in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED)
              )
        }
      ) {
        ObservationIntentMatch.Rejected
      } else {
        ObservationIntentMatch.ExternalSpend
      }
    }
    // REPLAY needs the single intent already marked OBSERVED with matching revision, hash and
    // resolution time. FRESH needs exactly one eligible pending or cancelled intent, so two
    // pending REFRESH intents give Rejected.
    val matches = when (mode) {
      ObservationMode.REPLAY -> intents.filter { intent ->
        intent.status == InactivityIntentStatus.OBSERVED &&
          intent.operation == operation &&
          intent.candidateTransactionId == candidateTransactionId &&
          intent.expectedRevision == expected.state.revision &&
          intent.expectedStateHash == expected.stateHash &&
          intent.resolvedAtMillis == occurredAtMillis
      }
      ObservationMode.FRESH -> {
        // An intent of this operation already observed means the spend was recorded before, so a
        // fresh application is refused.
        if (intents.any { it.status == InactivityIntentStatus.OBSERVED && it.operation == operation }) {
          return ObservationIntentMatch.Rejected
        }
        intents.filter { intent ->
          intent.operation == operation &&
            intent.status in setOf(InactivityIntentStatus.PENDING, InactivityIntentStatus.CANCELLED) &&
            occurredAtMillis >= intent.updatedAtMillis
        }.also { eligible ->
          if (eligible.any { !it.intentIsAttested(expected) }) return ObservationIntentMatch.Rejected
        }
      }
    }
    return if (matches.size == 1) {
      ObservationIntentMatch.Winner(matches.single().intentId)
    } else {
      ObservationIntentMatch.Rejected
    }
  }

  /**
   * An intent built on the expected state needs only the outpoint and operation checks. An older
   * intent must match the store's checkpoint at its revision by hash, policy, beneficiaries and
   * outpoint. That outpoint must still be the current contract outpoint.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun InactivityLifecycleIntent.intentIsAttested(
    expected: InactivityStoredState,
  ): Boolean {
    if (expectedRevision == expected.state.revision && expectedStateHash == expected.stateHash) {
      return contractOutpoint == expected.state.contractOutpoint && expected.state.acceptsIntent(operation)
    }
    val attested = try {
      store.checkpointState(walletRootId, vaultId, expectedRevision)
    } catch (_: IllegalArgumentException) {
      return false
    } catch (_: IllegalStateException) {
      return false
    }
    return attested != null &&
      attested.stateHash == expectedStateHash &&
      attested.state.hasSameImmutablePolicy(expected.state) &&
      attested.beneficiaries == expected.beneficiaries &&
      attested.state.contractOutpoint == contractOutpoint &&
      contractOutpoint == expected.state.contractOutpoint &&
      attested.state.acceptsIntent(operation)
  }

  /**
   * APPLIED returns the expected result without re-reading. IDEMPOTENT and REPLAY re-read, and
   * report Idempotent only if the store now holds exactly that state, otherwise Conflict. A failed
   * re-read gives Rejected.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun InactivityLifecycleWriteResult.toTransitionResult(
    expectedResultState: InactivityStoredState,
    walletRootId: String,
    vaultId: String,
    conflictFallback: InactivityStoredState,
  ): InactivityLifecycleCoordinatorTransitionResult = when (this) {
    InactivityLifecycleWriteResult.APPLIED ->
      InactivityLifecycleCoordinatorTransitionResult.Applied(expectedResultState)
    InactivityLifecycleWriteResult.IDEMPOTENT,
    InactivityLifecycleWriteResult.REPLAY,
    -> when (val read = readCurrent(walletRootId, vaultId)) {
      is CurrentStateRead.Failed -> InactivityLifecycleCoordinatorTransitionResult.Rejected
      is CurrentStateRead.Success -> when (read.state) {
        expectedResultState -> InactivityLifecycleCoordinatorTransitionResult.Idempotent(expectedResultState)
        else -> InactivityLifecycleCoordinatorTransitionResult.Conflict(read.state)
      }
    }
    InactivityLifecycleWriteResult.CONFLICT ->
      currentConflict(walletRootId, vaultId, fallback = conflictFallback)
  }

  /**
   * Reports the latest stored state. The fallback is used when the re-read fails or finds no row.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun currentConflict(
    walletRootId: String,
    vaultId: String,
    fallback: InactivityStoredState,
  ): InactivityLifecycleCoordinatorTransitionResult.Conflict {
    val current = (readCurrent(walletRootId, vaultId) as? CurrentStateRead.Success)?.state
    return InactivityLifecycleCoordinatorTransitionResult.Conflict(current ?: fallback)
  }

  /**
   * Keeps a failed read separate from an absent row, so callers can return Rejected for the first
   * and NotFound for the second.
   */
  @Suppress("TooGenericExceptionCaught")
  private suspend fun readCurrent(
    walletRootId: String,
    vaultId: String,
  ): CurrentStateRead = try {
    CurrentStateRead.Success(store.currentState(walletRootId, vaultId))
  } catch (_: IllegalArgumentException) {
    CurrentStateRead.Failed
  } catch (_: IllegalStateException) {
    CurrentStateRead.Failed
  }

  /**
   * Costs one encode and one native hash for each call. A state whose recomputed hash differs from
   * its stored hash is treated as invalid, not as a conflict.
   */
  @Suppress("TooGenericExceptionCaught")
  private fun InactivityStoredState.isStrictStoredState(
    walletRootId: String,
    vaultId: String,
  ): Boolean = try {
    validate()
    state.walletRootId == walletRootId &&
      state.vaultId == vaultId &&
      state.templateId == "inactivity_vault_v1" &&
      nativeAdapter.stateHash(InactivityLifecycleCoordinatorJson.encodeState(this), configuration) == stateHash
  } catch (_: IllegalArgumentException) {
    false
  } catch (_: IllegalStateException) {
    false
  }

  /**
   * Turns requireInactivityIdentifier's IllegalArgumentException into false.
   */
  private fun String.isIdentifier(): Boolean = try {
    requireInactivityIdentifier(this)
    true
  } catch (_: IllegalArgumentException) {
    false
  }

  /**
   * Work happens only when all three inactivity flags are on and mainnet transactions are off.
   */
  private val isEnabled: Boolean
    get() = configuration.foundationEnabled &&
      configuration.toccataContractExecutionEnabled &&
      configuration.inactivityVaultEnabled &&
      !configuration.mainnetTransactionsEnabled

  private sealed interface CurrentStateRead {
    data class Success(val state: InactivityStoredState?) : CurrentStateRead
    object Failed : CurrentStateRead
  }

  private enum class ObservationMode {
    FRESH,
    REPLAY,
  }

  /**
   * Rejected means the observation itself is unacceptable. Conflict means the store lookup failed
   * and is reported with the current state.
   */
  private sealed interface ObservationIntentMatch {
    data class Winner(val intentId: String) : ObservationIntentMatch
    object ExternalSpend : ObservationIntentMatch
    object Rejected : ObservationIntentMatch
    object Conflict : ObservationIntentMatch
  }

  /**
   * NotNeeded applies to every event other than REORG. Attested carries the store's checkpoint
   * used to verify the restoration.
   */
  private sealed interface ReorgCheckpoint {
    object NotNeeded : ReorgCheckpoint
    data class Attested(val state: InactivityStoredState) : ReorgCheckpoint
    object Rejected : ReorgCheckpoint
  }

  companion object {
    /**
     * Must stay within 1..MaximumDueLimit, or a dueVaults call that relies on the default is
     * always Rejected.
     */
    const val DefaultDueLimit = 16
    const val MaximumDueLimit = 32
    /**
     * The store is asked for at most this many rows, and a longer answer is Rejected.
     */
    private const val MaximumIntentLookupRows = 128
    const val MaximumEventJsonBytes = 4 * 1024
    private val DisabledConfiguration = WalletV2FeatureConfiguration(
      false,
      false,
    )
  }
}

/**
 * A reorg result must restore the checkpoint's status, contract, heartbeat, last-transition and
 * terminal fields. Only lastObservedDaaScore and updatedAtMillis come from the event. Each require
 * throws IllegalArgumentException, which resultMatchesEvent turns into false.
 */
fun validateAttestedInactivityReorgRestoration(
    resulting: InactivityStoredState,
    checkpoint: InactivityStoredState,
    event: InactivityLifecycleEvent
) {
    require(event.type == InactivityLifecycleEventType.REORG)
    require(resulting.state.status == checkpoint.state.status)
    require(resulting.state.contractOutpoint == checkpoint.state.contractOutpoint)
    require(resulting.state.contractBlockHash == checkpoint.state.contractBlockHash)
    require(resulting.state.contractBlockDaaScore == checkpoint.state.contractBlockDaaScore)
    require(resulting.state.contractValue == checkpoint.state.contractValue)
    require(resulting.state.contractScriptHash == checkpoint.state.contractScriptHash)
    require(resulting.state.heartbeatCounter == checkpoint.state.heartbeatCounter)
    require(resulting.state.readyDaaScore == checkpoint.state.readyDaaScore)
    require(resulting.state.lastObservedDaaScore == event.observedDaaScore)
    require(resulting.state.lastTransitionTransactionId == checkpoint.state.lastTransitionTransactionId)
    require(resulting.state.lastTransitionBlockHash == checkpoint.state.lastTransitionBlockHash)
    require(resulting.state.lastTransitionOperation == checkpoint.state.lastTransitionOperation)
    require(resulting.state.lastTransitionDaaScore == checkpoint.state.lastTransitionDaaScore)
    require(resulting.state.terminalTransactionId == checkpoint.state.terminalTransactionId)
    require(resulting.state.terminalBlockHash == checkpoint.state.terminalBlockHash)
    require(resulting.state.terminalExecutorBounty == checkpoint.state.terminalExecutorBounty)
    require(resulting.state.updatedAtMillis == event.occurredAtMillis)
}
