/*
 * Checks a lifecycle event JSON string and extracts its binding without parsing the rest of the
 * event. The text must be non-empty and at most 32768 UTF-8 bytes. Its top-level keys must match
 * exactly the set for its declared type, and the nested binding must have exactly the four
 * BindingKeys. Every failed check, including those in the field readers, throws
 * IllegalArgumentException. The built binding is then passed through
 * VaultLifecycleEventBinding.validate.
 */
package com.alnemex.android.wallet.vault

import org.json.JSONObject

internal object VaultLifecycleCoordinatorEventEnvelope {
    private val BindingKeys = setOf("eventId", "vaultId", "expectedRevision", "expectedStateHash")

    fun parseBinding(eventJson: String): VaultLifecycleEventBinding {
        require(eventJson.isNotEmpty())
        // The limit counts UTF-8 bytes, not characters, so 20000 two-byte characters make 40000
        // bytes and fail.
        require(eventJson.toByteArray(Charsets.UTF_8).size <= 32768)
        val root = JSONObject(eventJson)
        val type = VaultLifecycleEventType.fromPersisted(root.requireString("type"))
        // Set equality rejects both missing and extra keys, but the values of fields other than
        // type and binding are not read here.
        require(root.keys().asSequence().toSet() == keysFor(type))
        val binding = root.requireObject("binding")
        require(binding.keys().asSequence().toSet() == BindingKeys)
        return VaultLifecycleEventBinding(
            eventId = binding.requireString("eventId"),
            vaultId = binding.requireString("vaultId"),
            expectedRevision = binding.requireLong("expectedRevision"),
            expectedStateHash = binding.requireString("expectedStateHash"),
        ).also(VaultLifecycleEventBinding::validate)
    }

    private fun keysFor(type: VaultLifecycleEventType): Set<String> = when (type) {
        VaultLifecycleEventType.ObserveUnspent -> setOf(
            "type", "binding", "daaScore", "observedAtMillis", "nextCheckAtMillis",
        )

        VaultLifecycleEventType.Reschedule -> setOf(
            "type", "binding", "observedAtMillis", "nextCheckAtMillis",
        )

        VaultLifecycleEventType.TransitionObserved -> setOf(
            "type", "binding", "operation", "consumedOutpoint", "transactionId", "blockHash",
            "observedDaaScore", "observedAtMillis", "nextCheckAtMillis", "successor",
        )

        VaultLifecycleEventType.Reorg -> setOf(
            "type", "binding", "orphanedTransactionId", "orphanedBlockHash", "previousState",
            "observedDaaScore", "observedAtMillis", "nextCheckAtMillis",
        )
    }

    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        val value = get(field)
        // A number or an empty string is rejected, since no value is converted to text.
        require(value is String && value.isNotEmpty())
        return value
    }

    private fun JSONObject.requireLong(field: String): Long {
        require(has(field))
        val value = get(field)
        // Only integer-typed values pass, so 5.0 is rejected even though it is whole.
        require(value is Byte || value is Short || value is Int || value is Long)
        val result = (value as Number).toLong()
        require(result >= 0L)
        return result
    }

    private fun JSONObject.requireObject(field: String): JSONObject {
        require(has(field))
        val value = get(field)
        require(value is JSONObject)
        return value
    }
}
