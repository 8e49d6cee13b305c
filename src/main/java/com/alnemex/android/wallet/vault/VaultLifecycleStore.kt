/*
 * Converts vault lifecycle domain objects to and from their flat persisted entity forms. Current
 * state and checkpoints share one column layout plus a state hash, while events and intents have
 * their own entities. Writing only copies fields, turns enums into their persisted strings and
 * splits outpoints into a transaction id column and an index column. Reading reverses this and
 * then validates. A row with an unknown enum string, a half-filled outpoint, a failed validate()
 * or a hash that does not match its content throws instead of returning a value.
 */
package com.alnemex.android.wallet.vault

internal fun VaultLifecycleStoredState.toStateEntity(): VaultLifecycleStateEntity =
    VaultLifecycleStateEntity(state.toColumns(), stateHash)

internal fun VaultLifecycleStoredState.toCheckpointEntity(): VaultLifecycleCheckpointEntity =
    VaultLifecycleCheckpointEntity(state.toColumns(), stateHash)

/**
 * Most columns map one-to-one. The exceptions are status and lastTransitionOperation, which are
 * stored as persistedValue strings (a null operation stays null), and contractOutpoint, which is
 * split into contractTransactionId and contractOutputIndex.
 */
private fun VaultLifecycleState.toColumns(): VaultLifecycleStateColumns = VaultLifecycleStateColumns(
    schemaVersion = schemaVersion,
    vaultId = vaultId,
    walletRootId = walletRootId,
    templateId = templateId,
    network = network,
    variant = variant,
    artifactProfile = artifactProfile,
    status = status.persistedValue,
    contractTransactionId = contractOutpoint.transactionId,
    contractOutputIndex = contractOutpoint.index,
    covenantId = covenantId,
    contractValue = contractValue,
    contractScriptHash = contractScriptHash,
    readyDaaScore = readyDaaScore,
    lastObservedDaaScore = lastObservedDaaScore,
    revision = revision,
    nextCheckAtMillis = nextCheckAtMillis,
    previousStateHash = previousStateHash,
    lastTransitionTransactionId = lastTransitionTransactionId,
    lastTransitionBlockHash = lastTransitionBlockHash,
    lastTransitionOperation = lastTransitionOperation?.persistedValue,
    lastTransitionDaaScore = lastTransitionDaaScore,
    terminalTransactionId = terminalTransactionId,
    terminalBlockHash = terminalBlockHash,
    lastEventId = lastEventId,
    lastEventHash = lastEventHash,
    updatedAtMillis = updatedAtMillis
)

/**
 * This is the inverse of toColumns. A status or operation string with no matching enum entry fails
 * in fromPersisted, and the rebuilt state goes through validate() before it is returned.
 */
private fun VaultLifecycleStateColumns.toState(): VaultLifecycleState = VaultLifecycleState(
    schemaVersion = schemaVersion,
    vaultId = vaultId,
    walletRootId = walletRootId,
    templateId = templateId,
    network = network,
    variant = variant,
    artifactProfile = artifactProfile,
    status = VaultLifecycleStatus.fromPersisted(status),
    contractOutpoint = VaultLifecycleOutpoint(contractTransactionId, contractOutputIndex),
    covenantId = covenantId,
    contractValue = contractValue,
    contractScriptHash = contractScriptHash,
    readyDaaScore = readyDaaScore,
    lastObservedDaaScore = lastObservedDaaScore,
    revision = revision,
    nextCheckAtMillis = nextCheckAtMillis,
    previousStateHash = previousStateHash,
    lastTransitionTransactionId = lastTransitionTransactionId,
    lastTransitionBlockHash = lastTransitionBlockHash,
    lastTransitionOperation = lastTransitionOperation?.let(VaultLifecycleOperation::fromPersisted),
    lastTransitionDaaScore = lastTransitionDaaScore,
    terminalTransactionId = terminalTransactionId,
    terminalBlockHash = terminalBlockHash,
    lastEventId = lastEventId,
    lastEventHash = lastEventHash,
    updatedAtMillis = updatedAtMillis
).also(VaultLifecycleState::validate)

internal fun VaultLifecycleStateEntity.toStoredState(): VaultLifecycleStoredState =
    verifiedStoredState(columns = columns, storedHash = stateHash)

internal fun VaultLifecycleCheckpointEntity.toStoredState(): VaultLifecycleStoredState =
    verifiedStoredState(columns = columns, storedHash = stateHash)

private fun verifiedStoredState(
    columns: VaultLifecycleStateColumns,
    storedHash: String
): VaultLifecycleStoredState {
    // The stored hash is checked on its own first, so a malformed hash is rejected before any
    // columns are decoded.
    requireVaultHash(storedHash)
    // The hash comparison needs the decoded state because canonicalHash takes a
    // VaultLifecycleState, not raw columns. Columns changed after hashing, or paired with another
    // row's hash, fail here.
    val state = columns.toState()
    // The stored hash must match the hash recomputed from the decoded columns.
    require(VaultLifecycleStateCodec.canonicalHash(state) == storedHash)
    // Calling validate() repeats the state and hash checks on the assembled value before it is
    // returned.
    return VaultLifecycleStoredState(state, storedHash).also(VaultLifecycleStoredState::validate)
}

internal fun VaultLifecycleEventRecord.toEntity(): VaultLifecycleEventEntity = VaultLifecycleEventEntity(
    walletRootId = walletRootId,
    vaultId = vaultId,
    eventId = eventId,
    eventHash = eventHash,
    recordHash = recordHash,
    eventType = eventType.persistedValue,
    expectedRevision = expectedRevision,
    expectedStateHash = expectedStateHash,
    resultRevision = resultRevision,
    resultStateHash = resultStateHash,
    occurredAtMillis = occurredAtMillis,
    operation = operation?.persistedValue,
    transactionId = transactionId,
    consumedTransactionId = consumedOutpoint?.transactionId,
    consumedOutputIndex = consumedOutpoint?.index
)

internal fun VaultLifecycleEventEntity.toRecord(): VaultLifecycleEventRecord {
    // The consumed outpoint spans two nullable columns. Both null means the event consumed
    // nothing, and both set rebuilds the outpoint. A mix, such as a transaction id with a null
    // index, is an invalid record.
    val outpoint = when {
        consumedTransactionId == null && consumedOutputIndex == null -> null
        consumedTransactionId != null && consumedOutputIndex != null -> VaultLifecycleOutpoint(
            consumedTransactionId,
            consumedOutputIndex
        )
        else -> invalidVaultRecord()
    }
    return VaultLifecycleEventRecord(
        walletRootId = walletRootId,
        vaultId = vaultId,
        eventId = eventId,
        eventHash = eventHash,
        eventType = VaultLifecycleEventType.fromPersisted(eventType),
        expectedRevision = expectedRevision,
        expectedStateHash = expectedStateHash,
        resultRevision = resultRevision,
        resultStateHash = resultStateHash,
        occurredAtMillis = occurredAtMillis,
        operation = operation?.let(VaultLifecycleOperation::fromPersisted),
        transactionId = transactionId,
        consumedOutpoint = outpoint,
        recordHash = recordHash
    ).also(VaultLifecycleEventRecord::validate)
}

/**
 * activeOutpointKey is set only while the intent's status is Pending and is null for every other
 * status, so the column carries an outpoint key only for pending intents. toIntent enforces the
 * same rule on read.
 */
internal fun VaultLifecycleIntent.toEntity(): VaultLifecycleIntentEntity = VaultLifecycleIntentEntity(
    walletRootId = walletRootId,
    vaultId = vaultId,
    intentId = intentId,
    operation = operation.persistedValue,
    expectedRevision = expectedRevision,
    expectedStateHash = expectedStateHash,
    consumedTransactionId = consumedOutpoint.transactionId,
    consumedOutputIndex = consumedOutpoint.index,
    transactionId = transactionId,
    status = status.persistedValue,
    createdAtMillis = createdAtMillis,
    expiresAtMillis = expiresAtMillis,
    resolvedAtMillis = resolvedAtMillis,
    activeOutpointKey = if (status == VaultLifecycleIntentStatus.Pending) consumedOutpoint.activeIntentKey() else null
)

internal fun VaultLifecycleIntentEntity.toIntent(): VaultLifecycleIntent = VaultLifecycleIntent(
    walletRootId = walletRootId,
    vaultId = vaultId,
    intentId = intentId,
    operation = VaultLifecycleOperation.fromPersisted(operation),
    expectedRevision = expectedRevision,
    expectedStateHash = expectedStateHash,
    consumedOutpoint = VaultLifecycleOutpoint(consumedTransactionId, consumedOutputIndex),
    transactionId = transactionId,
    status = VaultLifecycleIntentStatus.fromPersisted(status),
    createdAtMillis = createdAtMillis,
    expiresAtMillis = expiresAtMillis,
    resolvedAtMillis = resolvedAtMillis
).also { intent ->
    intent.validate()
    // Re-derives the key from the decoded status and outpoint and requires it to equal the stored
    // one. For example, a Pending row with a null key, or a non-Pending row that still holds a
    // key, throws IllegalArgumentException.
    require(
        activeOutpointKey == if (intent.status == VaultLifecycleIntentStatus.Pending) {
            intent.consumedOutpoint.activeIntentKey()
        } else {
            null
        }
    )
}
