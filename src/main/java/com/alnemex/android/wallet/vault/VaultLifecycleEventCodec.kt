/*
 * Decodes a persisted lifecycle event from JSON text into a VaultLifecycleParsedEvent. decode
 * reads the type first, because the type fixes which top-level keys must appear. It then builds
 * the event from type-specific keys and passes outpoints and prior state to
 * VaultLifecycleStateCodec. The native core hashes the input text, and the result pairing event
 * and hash is validated before return.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

object VaultLifecycleEventCodec {
    /**
     * Exact key set for the binding object; set equality rejects both missing and extra keys.
     */
    private val BindingKeys = setOf(
        "eventId",
        "vaultId",
        "expectedRevision",
        "expectedStateHash",
    )
    /**
     * readyDaaScore must be present as a key, even though its value is read with optionalLong.
     */
    private val SuccessorKeys = setOf(
        "outpoint",
        "covenantId",
        "contractValue",
        "contractScriptHash",
        "readyDaaScore",
    )

    fun decode(json: String): VaultLifecycleParsedEvent {
        json.requireJson()
        val root = JSONObject(json)
        val type = VaultLifecycleEventType.fromPersisted(root.requireString("type"))
        // Exact equality, so any unknown key fails for every type, and a TransitionObserved
        // document needs the successor key even when no successor is given.
        require(root.keysOf() == type.keysFor())
        val event = VaultLifecycleEvent(
            type = type,
            binding = decodeBinding(root.requireObject("binding")),
            occurredAtMillis = root.requireLong("observedAtMillis"),
            operation = if (
                type == VaultLifecycleEventType.TransitionObserved
            ) {
                VaultLifecycleOperation.fromPersisted(
                    root.requireString("operation"),
                )
            } else {
                null
            },
            consumedOutpoint = if (
                type == VaultLifecycleEventType.TransitionObserved
            ) {
                VaultLifecycleStateCodec.decodeOutpoint(
                    root.requireObject("consumedOutpoint"),
                )
            } else {
                null
            },
            transactionId = when (type) {
                VaultLifecycleEventType.TransitionObserved ->
                    root.requireString("transactionId")

                VaultLifecycleEventType.Reorg ->
                    root.requireString("orphanedTransactionId")

                else -> null
            },
            blockHash = when (type) {
                VaultLifecycleEventType.TransitionObserved ->
                    root.requireString("blockHash")

                VaultLifecycleEventType.Reorg ->
                    root.requireString("orphanedBlockHash")

                else -> null
            },
            daaScore = when (type) {
                VaultLifecycleEventType.ObserveUnspent ->
                    root.requireLong("daaScore")

                VaultLifecycleEventType.TransitionObserved,
                VaultLifecycleEventType.Reorg,
                -> root.requireLong("observedDaaScore")

                VaultLifecycleEventType.Reschedule -> null
            },
            nextCheckAtMillis = root.requireLong("nextCheckAtMillis"),
            successor = if (type == VaultLifecycleEventType.TransitionObserved) {
                // decodeSuccessor runs only when optionalObject yields an object; otherwise the
                // transition decodes with a null successor.
                root.optionalObject("successor")?.let(::decodeSuccessor)
            } else {
                null
            },
            previousState = if (type == VaultLifecycleEventType.Reorg) {
                VaultLifecycleStateCodec.decodeObject(
                    root.requireObject("previousState"),
                )
            } else {
                null
            },
        )
        // Cross-field rules, such as a negative nextCheckAtMillis, fail here, before the native
        // hash is requested.
        event.validate()
        // Hashes the input string as passed in, not a re-encoding of event; the result must pass
        // requireVaultHash.
        val eventHash = NativeAlneMexCore.vaultLifecycleEventHashV1(json)
        requireVaultHash(eventHash)
        return VaultLifecycleParsedEvent(
            event = event,
            eventHash = eventHash,
        ).also(VaultLifecycleParsedEvent::validate)
    }

    private fun decodeBinding(
        value: JSONObject,
    ): VaultLifecycleEventBinding {
        require(value.keysOf() == BindingKeys)
        return VaultLifecycleEventBinding(
            eventId = value.requireString("eventId"),
            vaultId = value.requireString("vaultId"),
            expectedRevision = value.requireLong("expectedRevision"),
            expectedStateHash = value.requireString("expectedStateHash"),
        ).also(VaultLifecycleEventBinding::validate)
    }

    private fun decodeSuccessor(
        value: JSONObject,
    ): VaultLifecycleSuccessor {
        require(value.keysOf() == SuccessorKeys)
        return VaultLifecycleSuccessor(
            outpoint = VaultLifecycleStateCodec.decodeOutpoint(
                value.requireObject("outpoint"),
            ),
            covenantId = value.requireString("covenantId"),
            contractValue = value.requireLong("contractValue"),
            contractScriptHash = value.requireString("contractScriptHash"),
            readyDaaScore = value.optionalLong("readyDaaScore"),
        ).also(VaultLifecycleSuccessor::validate)
    }

    /**
     * Persisted names differ from field names, e.g. observedAtMillis fills occurredAtMillis;
     * Reschedule carries only the binding and both timestamps.
     */
    private fun VaultLifecycleEventType.keysFor(): Set<String> =
        when (this) {
            VaultLifecycleEventType.ObserveUnspent ->
                setOf(
                    "type",
                    "binding",
                    "daaScore",
                    "observedAtMillis",
                    "nextCheckAtMillis",
                )
            VaultLifecycleEventType.TransitionObserved ->
                setOf(
                    "type",
                    "binding",
                    "operation",
                    "consumedOutpoint",
                    "transactionId",
                    "blockHash",
                    "observedDaaScore",
                    "observedAtMillis",
                    "nextCheckAtMillis",
                    "successor",
                )
            VaultLifecycleEventType.Reorg ->
                setOf(
                    "type",
                    "binding",
                    "orphanedTransactionId",
                    "orphanedBlockHash",
                    "previousState",
                    "observedDaaScore",
                    "observedAtMillis",
                    "nextCheckAtMillis",
                )
            VaultLifecycleEventType.Reschedule ->
                setOf(
                    "type",
                    "binding",
                    "observedAtMillis",
                    "nextCheckAtMillis",
                )
        }
}
