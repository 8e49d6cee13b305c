/*
 * Converts inactivity-vault lifecycle records (current state, checkpoints, events and intents)
 * between domain objects and persistence entities, and checks each record with hashes in both
 * directions. On write, a value is validated, its stateHash is compared with the native core's
 * hash of a JSON rendering of the state, and a SHA-256 record hash over its fields is stored
 * beside the columns. On read, the domain object is rebuilt from the rows, then validated and
 * checked against both hashes again. Any RuntimeException raised while decoding is rethrown by
 * failClosed as InactivityLifecycleCorruptionException. States and checkpoints share the column
 * mapping, the state JSON and the record hash.
 */
package com.alnemex.android.wallet.inactivity

import com.alnemex.android.core.NativeAlneMexCore
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object InactivityLifecycleCodec {
    /**
     * Validation runs before hashing, so a malformed value fails with its own error rather than as
     * a hash mismatch.
     */
    fun stateEntity(value: InactivityStoredState): InactivityStateEntity {
        value.validate()
        // Refuses to persist a state whose stateHash differs from what the native core computes
        // for it. Because of this, every row written here carries a hash that decodeState can
        // reproduce.
        requireNativeStateHash(value)
        return InactivityStateEntity(
            columns = columns(value.state),
            stateHash = value.stateHash,
            recordHash = stateRecordHash(value)
        )
    }

    /**
     * Builds one row per beneficiary, keyed by the state's wallet root and vault. This method does
     * no validation of its own; stateEntity on the same value runs the checks.
     */
    fun beneficiaryEntities(value: InactivityStoredState): List<InactivityBeneficiaryEntity> =
        value.beneficiaries.map { beneficiary ->
            InactivityBeneficiaryEntity(
                walletRootId = value.state.walletRootId,
                vaultId = value.state.vaultId,
                slot = beneficiary.slot,
                publicKeyHex = beneficiary.publicKeyHex,
                bps = beneficiary.bps
            )
        }

    /**
     * Same checks and hashes as stateEntity, so a checkpoint decodes through the same verification
     * as a live state.
     */
    fun checkpointEntity(value: InactivityStoredState): InactivityCheckpointEntity {
        value.validate()
        requireNativeStateHash(value)
        return InactivityCheckpointEntity(
            columns = columns(value.state),
            stateHash = value.stateHash,
            recordHash = stateRecordHash(value)
        )
    }

    /**
     * Beneficiary rows also carry the state's revision, which decodeCheckpoint requires to match
     * the checkpoint row's revision.
     */
    fun checkpointBeneficiaryEntities(
        value: InactivityStoredState
    ): List<InactivityCheckpointBeneficiaryEntity> = value.beneficiaries.map { beneficiary ->
            InactivityCheckpointBeneficiaryEntity(
                walletRootId = value.state.walletRootId,
                vaultId = value.state.vaultId,
                revision = value.state.revision,
                slot = beneficiary.slot,
                publicKeyHex = beneficiary.publicKeyHex,
                bps = beneficiary.bps
            )
        }

    fun decodeState(
        entity: InactivityStateEntity,
        beneficiaries: List<InactivityBeneficiaryEntity>
    ): InactivityStoredState = failClosed("state") {
        // Beneficiaries are rebuilt in the order the caller supplies them. stateRecordHash feeds
        // them in list order, so rows returned in a different order from the one hashed at write
        // time fail the record-hash check.
        val restored = InactivityStoredState(
            beneficiaries = beneficiaries.map { beneficiary ->
                require(beneficiary.walletRootId == entity.columns.walletRootId)
                // A row from another wallet root or vault fails require with
                // IllegalArgumentException, which failClosed reports as corruption of the "state"
                // record.
                require(beneficiary.vaultId == entity.columns.vaultId)
                InactivityBeneficiary(
                    slot = beneficiary.slot,
                    publicKeyHex = beneficiary.publicKeyHex,
                    bps = beneficiary.bps
                )
            },
            state = state(entity.columns),
            stateHash = entity.stateHash
        )
        // Validation must pass first; a row set that violates the domain rules is rejected before
        // any hash is computed.
        restored.validate()
        // Recomputes the native hash from the decoded fields and compares it with the stored
        // stateHash column.
        requireNativeStateHash(restored)
        // The record hash also covers stateHash and the beneficiary count. Editing any column, or
        // adding or dropping a beneficiary row, therefore changes it even when the native hash
        // still matches.
        require(entity.recordHash == stateRecordHash(restored))
        restored
    }

    fun decodeCheckpoint(
        entity: InactivityCheckpointEntity,
        beneficiaries: List<InactivityCheckpointBeneficiaryEntity>
    ): InactivityStoredState = failClosed("checkpoint") {
        val restored = InactivityStoredState(
            beneficiaries = beneficiaries.map { beneficiary ->
                require(beneficiary.walletRootId == entity.columns.walletRootId)
                require(beneficiary.vaultId == entity.columns.vaultId)
                // Stops beneficiaries from a different checkpoint revision of the same vault being
                // mixed into this one.
                require(beneficiary.revision == entity.columns.revision)
                InactivityBeneficiary(
                    slot = beneficiary.slot,
                    publicKeyHex = beneficiary.publicKeyHex,
                    bps = beneficiary.bps
                )
            },
            state = state(entity.columns),
            stateHash = entity.stateHash
        )
        restored.validate()
        requireNativeStateHash(restored)
        require(entity.recordHash == stateRecordHash(restored))
        restored
    }

    /**
     * Validates the state against its beneficiaries, renders both with stateJson, and asks the
     * native core for the hash. The returned string is checked with requireInactivityHash before
     * it is returned.
     */
    fun nativeStateHash(
        state: InactivityLifecycleState,
        beneficiaries: List<InactivityBeneficiary>
    ): String {
        state.validate(beneficiaries)
        return NativeAlneMexCore.inactivityVaultLifecycleStateHashV1(stateJson(state, beneficiaries))
            .also { requireInactivityHash(it) }
    }

    /**
     * Throws IllegalArgumentException on mismatch. Inside decodeState or decodeCheckpoint,
     * failClosed turns that into a corruption exception.
     */
    fun requireNativeStateHash(value: InactivityStoredState) {
        require(value.stateHash == nativeStateHash(value.state, value.beneficiaries))
    }

    /**
     * Enums are stored as their persistedValue strings. A null operation stays null in the entity.
     */
    fun eventEntity(value: InactivityLifecycleEvent): InactivityEventEntity {
        value.validate()
        return InactivityEventEntity(
            walletRootId = value.walletRootId,
            vaultId = value.vaultId,
            eventId = value.eventId,
            eventHash = value.eventHash,
            recordHash = eventRecordHash(value),
            eventType = value.type.persistedValue,
            operation = value.operation?.persistedValue,
            expectedRevision = value.expectedRevision,
            resultingRevision = value.resultingRevision,
            previousStateHash = value.previousStateHash,
            resultingStateHash = value.resultingStateHash,
            transactionId = value.transactionId,
            blockHash = value.blockHash,
            observedDaaScore = value.observedDaaScore,
            occurredAtMillis = value.occurredAtMillis,
            restoredCheckpointRevision = value.restoredCheckpointRevision
        )
    }

    /**
     * Event type and operation strings are mapped back through fromPersisted. Any RuntimeException
     * from that mapping, from validate or from the hash check leaves this method as
     * InactivityLifecycleCorruptionException.
     */
    fun decodeEvent(entity: InactivityEventEntity): InactivityLifecycleEvent =
        failClosed("event") {
            val event = InactivityLifecycleEvent(
                walletRootId = entity.walletRootId,
                vaultId = entity.vaultId,
                eventId = entity.eventId,
                eventHash = entity.eventHash,
                type = InactivityLifecycleEventType.fromPersisted(entity.eventType),
                operation = entity.operation?.let { InactivityLifecycleOperation.fromPersisted(it) },
                expectedRevision = entity.expectedRevision,
                resultingRevision = entity.resultingRevision,
                previousStateHash = entity.previousStateHash,
                resultingStateHash = entity.resultingStateHash,
                transactionId = entity.transactionId,
                blockHash = entity.blockHash,
                observedDaaScore = entity.observedDaaScore,
                occurredAtMillis = entity.occurredAtMillis,
                restoredCheckpointRevision = entity.restoredCheckpointRevision
            )
            event.validate()
            // The hash is computed over the decoded event, so the persisted type and operation
            // strings are covered through their persistedValue.
            require(entity.recordHash == eventRecordHash(event))
            event
        }

    /**
     * The contract outpoint is split into transaction-id and output-index columns, which
     * decodeIntent joins again.
     */
    fun intentEntity(value: InactivityLifecycleIntent): InactivityIntentEntity {
        value.validate()
        return InactivityIntentEntity(
            walletRootId = value.walletRootId,
            vaultId = value.vaultId,
            intentId = value.intentId,
            expectedRevision = value.expectedRevision,
            expectedStateHash = value.expectedStateHash,
            operation = value.operation.persistedValue,
            contractTransactionId = value.contractOutpoint.transactionId,
            contractOutputIndex = value.contractOutpoint.index,
            candidateTransactionId = value.candidateTransactionId,
            generation = value.generation,
            status = value.status.persistedValue,
            createdAtMillis = value.createdAtMillis,
            updatedAtMillis = value.updatedAtMillis,
            resolvedAtMillis = value.resolvedAtMillis,
            recordHash = intentRecordHash(value)
        )
    }

    fun decodeIntent(entity: InactivityIntentEntity): InactivityLifecycleIntent =
        failClosed("intent") {
            val intent = InactivityLifecycleIntent(
                walletRootId = entity.walletRootId,
                vaultId = entity.vaultId,
                intentId = entity.intentId,
                expectedRevision = entity.expectedRevision,
                expectedStateHash = entity.expectedStateHash,
                operation = InactivityLifecycleOperation.fromPersisted(entity.operation),
                contractOutpoint = InactivityContractOutpoint(
                    entity.contractTransactionId,
                    entity.contractOutputIndex
                ),
                candidateTransactionId = entity.candidateTransactionId,
                generation = entity.generation,
                status = InactivityIntentStatus.fromPersisted(entity.status),
                createdAtMillis = entity.createdAtMillis,
                updatedAtMillis = entity.updatedAtMillis,
                resolvedAtMillis = entity.resolvedAtMillis
            )
            // Validation comes before the hash comparison, matching the order used for events and
            // states.
            intent.validate()
            // Any column changed since intentEntity wrote the row, including status or timestamps,
            // makes this require fail.
            require(entity.recordHash == intentRecordHash(intent))
            intent
        }

    /**
     * The domain tag keeps this hash distinct from the event and intent hashes even when the field
     * bytes coincide. The result is 64 lowercase hex characters.
     */
    internal fun stateRecordHash(value: InactivityStoredState): String = IntegrityWriter(
        "inactivity-state-record-v1"
    )
        .apply {
            stateFields(this, value.state)
            string(value.stateHash)
            // Writing the count before the entries fixes the list boundary. For example, two
            // beneficiaries hash as long(2) followed by slot, key and bps twice, and this differs
            // from one beneficiary plus extra trailing fields.
            long(value.beneficiaries.size.toLong())
            value.beneficiaries.forEach {
                long(it.slot.toLong())
                string(it.publicKeyHex)
                long(it.bps.toLong())
            }
        }
        .finish()

    /**
     * Field order is part of the stored format. Reordering these calls changes the hash of every
     * existing event row and makes decodeEvent reject them.
     */
    private fun eventRecordHash(value: InactivityLifecycleEvent): String = IntegrityWriter(
        "inactivity-event-record-v1"
    )
        .apply {
            string(value.walletRootId)
            string(value.vaultId)
            string(value.eventId)
            string(value.eventHash)
            string(value.type.persistedValue)
            // A null writes the single tag byte 0, while any string starts with tag 1. An absent
            // operation therefore never hashes the same as a present one.
            nullableString(value.operation?.persistedValue)
            long(value.expectedRevision)
            long(value.resultingRevision)
            string(value.previousStateHash)
            string(value.resultingStateHash)
            nullableString(value.transactionId)
            nullableString(value.blockHash)
            nullableLong(value.observedDaaScore)
            long(value.occurredAtMillis)
            nullableLong(value.restoredCheckpointRevision)
        }
        .finish()

    /**
     * The output index and generation are widened to Long, so each is hashed as tag 2 plus 8
     * bytes.
     */
    private fun intentRecordHash(value: InactivityLifecycleIntent): String = IntegrityWriter(
        "inactivity-intent-record-v1"
    )
        .apply {
            string(value.walletRootId)
            string(value.vaultId)
            string(value.intentId)
            long(value.expectedRevision)
            string(value.expectedStateHash)
            string(value.operation.persistedValue)
            string(value.contractOutpoint.transactionId)
            long(value.contractOutpoint.index.toLong())
            nullableString(value.candidateTransactionId)
            long(value.generation.toLong())
            string(value.status.persistedValue)
            long(value.createdAtMillis)
            long(value.updatedAtMillis)
            nullableLong(value.resolvedAtMillis)
        }
        .finish()

    /**
     * Shared by the state and checkpoint record hashes. Inserting, removing or reordering a field
     * here invalidates the record hash of every stored state and checkpoint row.
     */
    private fun stateFields(writer: IntegrityWriter, value: InactivityLifecycleState) {
        writer.long(value.schemaVersion.toLong())
        writer.string(value.vaultId)
        writer.string(value.walletRootId)
        writer.string(value.templateId)
        writer.string(value.network)
        writer.string(value.artifactProfile)
        writer.string(value.status.persistedValue)
        writer.string(value.contractOutpoint.transactionId)
        writer.long(value.contractOutpoint.index.toLong())
        writer.string(value.contractBlockHash)
        writer.long(value.contractBlockDaaScore)
        writer.string(value.covenantId)
        writer.long(value.contractValue)
        writer.string(value.contractScriptHash)
        writer.string(value.ownerPublicKeyHex)
        writer.long(value.inactivityDelayDaa)
        writer.long(value.heartbeatCounter)
        writer.long(value.minerFee)
        writer.long(value.maxExecutorBounty)
        writer.long(value.readyDaaScore)
        writer.nullableLong(value.lastObservedDaaScore)
        writer.long(value.revision)
        writer.long(value.nextCheckAtMillis)
        writer.nullableString(value.previousStateHash)
        writer.nullableString(value.lastTransitionTransactionId)
        writer.nullableString(value.lastTransitionBlockHash)
        writer.nullableString(value.lastTransitionOperation?.persistedValue)
        writer.nullableLong(value.lastTransitionDaaScore)
        writer.nullableString(value.terminalTransactionId)
        writer.nullableString(value.terminalBlockHash)
        writer.nullableLong(value.terminalExecutorBounty)
        writer.nullableString(value.lastEventId)
        writer.nullableString(value.lastEventHash)
        writer.long(value.updatedAtMillis)
    }

    /**
     * Flattens the state into columns. Enums become persistedValue strings and the outpoint
     * becomes two fields; the function state below reverses each step.
     */
    private fun columns(value: InactivityLifecycleState) = InactivityStateColumns(
        schemaVersion = value.schemaVersion,
        vaultId = value.vaultId,
        walletRootId = value.walletRootId,
        templateId = value.templateId,
        network = value.network,
        artifactProfile = value.artifactProfile,
        status = value.status.persistedValue,
        contractTransactionId = value.contractOutpoint.transactionId,
        contractOutputIndex = value.contractOutpoint.index,
        contractBlockHash = value.contractBlockHash,
        contractBlockDaaScore = value.contractBlockDaaScore,
        covenantId = value.covenantId,
        contractValue = value.contractValue,
        contractScriptHash = value.contractScriptHash,
        ownerPublicKeyHex = value.ownerPublicKeyHex,
        inactivityDelayDaa = value.inactivityDelayDaa,
        heartbeatCounter = value.heartbeatCounter,
        minerFee = value.minerFee,
        maxExecutorBounty = value.maxExecutorBounty,
        readyDaaScore = value.readyDaaScore,
        lastObservedDaaScore = value.lastObservedDaaScore,
        revision = value.revision,
        nextCheckAtMillis = value.nextCheckAtMillis,
        previousStateHash = value.previousStateHash,
        lastTransitionTransactionId = value.lastTransitionTransactionId,
        lastTransitionBlockHash = value.lastTransitionBlockHash,
        lastTransitionOperation = value.lastTransitionOperation?.persistedValue,
        lastTransitionDaaScore = value.lastTransitionDaaScore,
        terminalTransactionId = value.terminalTransactionId,
        terminalBlockHash = value.terminalBlockHash,
        terminalExecutorBounty = value.terminalExecutorBounty,
        lastEventId = value.lastEventId,
        lastEventHash = value.lastEventHash,
        updatedAtMillis = value.updatedAtMillis
    )

    /**
     * Inverse of columns. The status and the optional last operation pass through fromPersisted,
     * so an unrecognized stored string surfaces during decoding inside failClosed.
     */
    private fun state(value: InactivityStateColumns) = InactivityLifecycleState(
        schemaVersion = value.schemaVersion,
        vaultId = value.vaultId,
        walletRootId = value.walletRootId,
        templateId = value.templateId,
        network = value.network,
        artifactProfile = value.artifactProfile,
        status = InactivityLifecycleStatus.fromPersisted(value.status),
        contractOutpoint = InactivityContractOutpoint(
            value.contractTransactionId,
            value.contractOutputIndex
        ),
        contractBlockHash = value.contractBlockHash,
        contractBlockDaaScore = value.contractBlockDaaScore,
        covenantId = value.covenantId,
        contractValue = value.contractValue,
        contractScriptHash = value.contractScriptHash,
        ownerPublicKeyHex = value.ownerPublicKeyHex,
        inactivityDelayDaa = value.inactivityDelayDaa,
        heartbeatCounter = value.heartbeatCounter,
        minerFee = value.minerFee,
        maxExecutorBounty = value.maxExecutorBounty,
        readyDaaScore = value.readyDaaScore,
        lastObservedDaaScore = value.lastObservedDaaScore,
        revision = value.revision,
        nextCheckAtMillis = value.nextCheckAtMillis,
        previousStateHash = value.previousStateHash,
        lastTransitionTransactionId = value.lastTransitionTransactionId,
        lastTransitionBlockHash = value.lastTransitionBlockHash,
        lastTransitionOperation = value.lastTransitionOperation?.let {
            // Null stays null; only a present string is mapped to an operation.
            InactivityLifecycleOperation.fromPersisted(
                it
            )
        },
        lastTransitionDaaScore = value.lastTransitionDaaScore,
        terminalTransactionId = value.terminalTransactionId,
        terminalBlockHash = value.terminalBlockHash,
        terminalExecutorBounty = value.terminalExecutorBounty,
        lastEventId = value.lastEventId,
        lastEventHash = value.lastEventHash,
        updatedAtMillis = value.updatedAtMillis
    )

    /**
     * Produces the JSON text handed to the native hash function. Beneficiaries are nested as an
     * array inside the object, and nullable fields go through putNullable so the key is present
     * with a JSON null.
     */
    private fun stateJson(
        value: InactivityLifecycleState,
        beneficiaries: List<InactivityBeneficiary>
    ): String = JSONObject()
        .put("schemaVersion", value.schemaVersion)
        .put("vaultId", value.vaultId)
        .put("walletRootId", value.walletRootId)
        .put("templateId", value.templateId)
        .put("network", value.network)
        .put("artifactProfile", value.artifactProfile)
        .put("status", value.status.persistedValue)
        .put(
            "contractOutpoint",
            JSONObject()
                .put("transactionId", value.contractOutpoint.transactionId)
                .put("index", value.contractOutpoint.index)
        )
        .put("contractBlockHash", value.contractBlockHash)
        .put("contractBlockDaaScore", value.contractBlockDaaScore)
        .put("covenantId", value.covenantId)
        .put("contractValue", value.contractValue)
        .put("contractScriptHash", value.contractScriptHash)
        .put("ownerPublicKeyHex", value.ownerPublicKeyHex)
        .put("inactivityDelayDaa", value.inactivityDelayDaa)
        .put("heartbeatCounter", value.heartbeatCounter)
        .put("minerFee", value.minerFee)
        .put("maxExecutorBounty", value.maxExecutorBounty)
        .put(
            "beneficiaries",
            JSONArray().apply {
                // Entries keep list order, so the native hash depends on beneficiary order as well
                // as content.
                beneficiaries.forEach { beneficiary ->
                    put(
                        JSONObject()
                            .put("slot", beneficiary.slot)
                            .put("publicKeyHex", beneficiary.publicKeyHex)
                            .put("bps", beneficiary.bps)
                    )
                }
            }
        )
        .put("readyDaaScore", value.readyDaaScore)
        .putNullable("lastObservedDaaScore", value.lastObservedDaaScore)
        .put("revision", value.revision)
        .put("nextCheckAtMillis", value.nextCheckAtMillis)
        .putNullable("previousStateHash", value.previousStateHash)
        .putNullable("lastTransitionTransactionId", value.lastTransitionTransactionId)
        .putNullable("lastTransitionBlockHash", value.lastTransitionBlockHash)
        .putNullable(
            "lastTransitionOperation",
            value.lastTransitionOperation?.persistedValue
        )
        .putNullable("lastTransitionDaaScore", value.lastTransitionDaaScore)
        .putNullable("terminalTransactionId", value.terminalTransactionId)
        .putNullable("terminalBlockHash", value.terminalBlockHash)
        .putNullable("terminalExecutorBounty", value.terminalExecutorBounty)
        .putNullable("lastEventId", value.lastEventId)
        .putNullable("lastEventHash", value.lastEventHash)
        .put("updatedAtMillis", value.updatedAtMillis)
        .toString()

    /**
     * Corruption exceptions are rethrown as they are, so nested checks are not wrapped twice.
     * Other RuntimeExceptions, such as IllegalArgumentException from require, are wrapped with the
     * record type and the original cause. Checked exceptions and Errors are not caught.
     */
    private inline fun <T> failClosed(recordType: String, block: () -> T): T = try {
        block()
    } catch (error: InactivityLifecycleCorruptionException) {
        // Rethrowing here keeps the message from the innermost check.
        throw error
    } catch (error: RuntimeException) {
        // For example, a failed beneficiary vault check in decodeCheckpoint yields "Invalid
        // persisted inactivity lifecycle checkpoint".
        throw InactivityLifecycleCorruptionException(
            "Invalid persisted inactivity lifecycle $recordType",
            error
        )
    }

    /**
     * org.json's put removes the key when given null, so JSONObject.NULL is used to keep the key
     * with an explicit null value.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * SHA-256 over tagged fields: 0 marks null, 1 a length-prefixed UTF-8 string,
     * 2 a big-endian 64-bit number. The domain string is hashed first.
     */
    private class IntegrityWriter(domain: String) {
        // One digest per writer. finish() calls digest(), which resets it, so each writer yields
        // one hash.
        private val digest = MessageDigest.getInstance("SHA-256")

        init {
            // The domain string is hashed with the same tagged string encoding as any field, so
            // the tag and the first field cannot run together.
            string(domain)
        }

        fun string(value: String) {
            // For example, "ab" contributes the byte 01, then 00 00 00 02, then 61 62.
            val bytes = value.toByteArray(Charsets.UTF_8)
            digest.update(1)
            // The length comes from ByteBuffer's default big-endian order and is 4 bytes long, so
            // strings up to Int.MAX_VALUE bytes have a fixed-size prefix.
            digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
            digest.update(bytes)
        }

        fun nullableString(value: String?) {
            if (value == null) {
                digest.update(0)
            } else {
                string(value)
            }
        }

        fun long(value: Long) {
            digest.update(2)
            // Always 8 bytes, so negative numbers and large values such as timestamps keep a fixed
            // width.
            digest.update(ByteBuffer.allocate(8).putLong(value).array())
        }

        fun nullableLong(value: Long?) {
            if (value == null) {
                digest.update(0)
            } else {
                long(value)
            }
        }

        // Each byte is formatted as two lowercase hex digits, with negative bytes shown in
        // unsigned form, giving 64 characters for SHA-256.
        fun finish(): String =
            digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

}
