/*
 * Keeps one sealed activation record per wallet root, stored under a tag derived from the root id,
 * on top of a persistence layer and a payload codec. Reads check the stored string's size, open
 * it, check the JSON size, decode it and validate it against the root id. A merge combines the
 * incoming record with the stored one and writes only when the canonical JSON changes. Each write
 * is sealed, size-checked, committed, read back and decoded again, and any mismatch rolls back to
 * the previous payload. One companion-object lock serialises all instances in the process, and
 * mutations also run inside the external-mutation gate.
 */
package com.alnemex.android.wallet

import android.content.Context
import org.json.JSONObject

/**
 * The primary constructor takes persistence and codec as parameters so either can be replaced; the
 * secondary constructor wires the SharedPreferences and Keystore implementations.
 */
internal class SharedPreferencesWalletV2ExperimentalActivationStore internal constructor(
    private val persistence: WalletV2ExperimentalActivationPersistence,
    private val payloadCodec: WalletV2ExperimentalActivationPayloadCodec
) : WalletV2ExperimentalActivationStore, WalletV2ExperimentalActivationExactStateStore {
    constructor(context: Context) : this(
        SharedPreferencesWalletV2ExperimentalActivationPersistence(context),
        AndroidKeystoreWalletV2ExperimentalActivationPayloadCodec()
    )

    /**
     * Returns null only when nothing is stored; an oversized, unreadable or invalid payload throws
     * a store exception instead.
     */
    override fun load(walletRootId: String): WalletV2ExperimentalActivationRecord? = synchronized(
        processLock
    ) {
        val walletRootTag = WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
        readPayload(walletRootTag)?.let { payload -> decodeStored(payload, walletRootTag, walletRootId) }
    }

    override fun merge(
        record: WalletV2ExperimentalActivationRecord,
        walletRootId: String
    ): WalletV2ExperimentalActivationRecord = WalletV2AdvancedPersistenceGate.withExternalMutation {
        synchronized(processLock) {
            // Validation runs before any read, so an invalid incoming record fails without
            // touching storage, and the tag comes from the validated record.
            val incoming = record.validated(walletRootId)
            val walletRootTag = incoming.walletRootTag
            val previousPayload = readPayload(walletRootTag)
            // This is declared var because it becomes the merged record once the write is
            // verified, so the method returns what is actually stored.
            var previous = previousPayload?.let { payload -> decodeStored(payload, walletRootTag, walletRootId) }
            val merged = previous?.mergedWith(incoming, walletRootId) ?: incoming
            val canonicalJson = canonicalJson(merged)
            // Unchanged records are detected by comparing canonical JSON. Merging the same record
            // twice makes the second call skip sealing and writing and return the stored record.
            val changed = previous == null || canonicalJson(previous) != canonicalJson
            if (changed) {
                // Any codec exception, whatever its type, is reported as EncryptionFailure with
                // the original as cause.
                val sealedPayload = try {
                    payloadCodec.seal(walletRootTag, canonicalJson)
                } catch (exception: Exception) {
                    throw WalletV2ExperimentalActivationStoreException(
                        WalletV2ExperimentalActivationStoreFailure.EncryptionFailure,
                        exception
                    )
                }
                // The sealed string must be 1 to 32768 UTF-8 bytes before it is committed;
                // otherwise the failure is EncryptionFailure.
                requirePayloadSize(
                    value = sealedPayload,
                    failure = WalletV2ExperimentalActivationStoreFailure.EncryptionFailure
                )
                commitAndVerify(
                    rootTag = walletRootTag,
                    walletRootId = walletRootId,
                    previousPayload = previousPayload,
                    sealedPayload = sealedPayload,
                    expectedCanonicalJson = canonicalJson
                )
                // This is reached only after commitAndVerify returns without throwing.
                previous = merged
            }
            previous
        }
    }

    override fun captureExactPayload(walletRootId: String): String? = synchronized(
        processLock
    ) { readPayload(WalletV2ExperimentalActivationRecord.rootTag(walletRootId)) }

    /**
     * The payload is normally a string from captureExactPayload; a null is handed to rollback as
     * is, and the read-back must then also be null.
     */
    override fun restoreExactPayload(walletRootId: String, payload: String?) {
        WalletV2AdvancedPersistenceGate.withExternalMutation {
            synchronized(processLock) {
                val rootTag = WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
                // A thrown exception, a false result from rollback or a differing read-back all
                // count as failure, and each raises RollbackFailure without a cause.
                val restored = runCatching {
                    persistence.rollback(rootTag, payload) && persistence.read(rootTag) == payload
                }.getOrDefault(false)
                if (!restored) {
                    throw WalletV2ExperimentalActivationStoreException(
                        WalletV2ExperimentalActivationStoreFailure.RollbackFailure
                    )
                }
            }
        }
    }

    /**
     * Store exceptions, such as CorruptPayload from the size check, are rethrown unchanged; only
     * other exceptions become PersistenceFailure.
     */
    private fun readPayload(rootTag: String): String? = try {
        persistence.read(rootTag)?.also { payload ->
            requirePayloadSize(payload, WalletV2ExperimentalActivationStoreFailure.CorruptPayload)
        }
    } catch (exception: WalletV2ExperimentalActivationStoreException) {
        throw exception
    } catch (exception: Exception) {
        throw WalletV2ExperimentalActivationStoreException(
            WalletV2ExperimentalActivationStoreFailure.PersistenceFailure,
            exception
        )
    }

    private fun decodeStored(
        payload: String,
        rootTag: String,
        walletRootId: String
    ): WalletV2ExperimentalActivationRecord = try {
        // The same root tag given to seal is given to open.
        val canonical = payloadCodec.open(rootTag, payload)
        // Failing require throws IllegalArgumentException, which the catch below reports as
        // CorruptPayload.
        require(canonical.toByteArray(Charsets.UTF_8).size <= MaximumCanonicalJsonBytes) {
            "Activation record is too large"
        }
        // Validating against the caller's root id rejects a decoded record that does not fit this
        // root.
        WalletV2ExperimentalActivationJsonCodec.decode(JSONObject(canonical))
            .validated(walletRootId)
    } catch (exception: WalletV2ExperimentalActivationStoreException) {
        throw exception
    } catch (exception: Exception) {
        throw WalletV2ExperimentalActivationStoreException(
            WalletV2ExperimentalActivationStoreFailure.CorruptPayload,
            exception
        )
    }

    private fun commitAndVerify(
        rootTag: String,
        walletRootId: String,
        previousPayload: String?,
        sealedPayload: String,
        expectedCanonicalJson: String
    ) {
        // The failure is built as a value rather than thrown, so rollback can run before it
        // propagates.
        val verificationFailure = try {
            if (!persistence.commit(rootTag, sealedPayload)) {
                WalletV2ExperimentalActivationStoreException(
                    WalletV2ExperimentalActivationStoreFailure.PersistenceFailure
                )
            } else {
                val persisted = persistence.read(rootTag)
                when {
                    // The read-back must be exactly the sealed string just committed.
                    persisted == null || persisted != sealedPayload -> {
                        WalletV2ExperimentalActivationStoreException(
                            WalletV2ExperimentalActivationStoreFailure.VerificationFailure
                        )
                    }

                    // The stored payload is also opened and re-encoded. A decode error here is
                    // caught below and becomes VerificationFailure rather than CorruptPayload.
                    canonicalJson(decodeStored(persisted, rootTag, walletRootId)) !=
                        expectedCanonicalJson -> {
                        WalletV2ExperimentalActivationStoreException(
                            WalletV2ExperimentalActivationStoreFailure.VerificationFailure
                        )
                    }

                    else -> null
                }
            }
        } catch (exception: Exception) {
            WalletV2ExperimentalActivationStoreException(
                WalletV2ExperimentalActivationStoreFailure.VerificationFailure,
                exception
            )
        }
        if (verificationFailure != null) {
            // When rollback fails, this throws RollbackFailure wrapping the original failure;
            // otherwise the original failure is thrown on the next line.
            rollbackOrThrow(rootTag, previousPayload, verificationFailure)
            throw verificationFailure
        }
    }

    private fun rollbackOrThrow(
        rootTag: String,
        previousPayload: String?,
        originalFailure: WalletV2ExperimentalActivationStoreException
    ) {
        // Rollback succeeds only if it returns true and a read-back equals the previous payload,
        // which is null when the root had no record.
        val rolledBack = runCatching {
            persistence.rollback(rootTag, previousPayload) &&
                persistence.read(rootTag) == previousPayload
        }.getOrDefault(false)
        if (!rolledBack) {
            throw WalletV2ExperimentalActivationStoreException(
                WalletV2ExperimentalActivationStoreFailure.RollbackFailure,
                originalFailure
            )
        }
    }

    /**
     * The 16384-byte cap on canonical JSON applies on the write path too, where exceeding it is
     * reported as CorruptPayload.
     */
    private fun canonicalJson(record: WalletV2ExperimentalActivationRecord): String =
        WalletV2ExperimentalActivationJsonCodec.encode(record).toString().also { canonical ->
            if (canonical.toByteArray(Charsets.UTF_8).size >
                MaximumCanonicalJsonBytes
            ) {
                throw WalletV2ExperimentalActivationStoreException(
                    WalletV2ExperimentalActivationStoreFailure.CorruptPayload
                )
            }
        }

    private fun requirePayloadSize(
        value: String,
        failure: WalletV2ExperimentalActivationStoreFailure
    ) {
        // The size is counted in UTF-8 bytes and an empty string maps to 0, so it fails the range.
        // For example, 20000 two-byte characters make 40000 bytes, which is over 32768.
        val size = value.takeIf(String::isNotEmpty)
            ?.toByteArray(Charsets.UTF_8)
            ?.size
            ?: 0
        if (size !in 1..MaximumSealedPayloadBytes) {
            throw WalletV2ExperimentalActivationStoreException(failure)
        }
    }

    /**
     * Because the lock is in the companion object, every store instance in the process shares it.
     */
    private companion object {
        val processLock = Any()
        const val MaximumCanonicalJsonBytes = 16 * 1024
        const val MaximumSealedPayloadBytes = 32 * 1024
    }
}
