/*
 * Typed vault lifecycle event whose validate checks identifier and hash formats and a revision
 * step of exactly one. It also requires the transition fields to be present exactly for
 * TransitionObserved events, then recomputes the record hash from every field and requires it to
 * equal recordHash.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleEventRecord(
    val walletRootId: String,
    val vaultId: String,
    val eventId: String,
    val eventHash: String,
    val eventType: VaultLifecycleEventType,
    val expectedRevision: Long,
    val expectedStateHash: String,
    val resultRevision: Long,
    val resultStateHash: String,
    val occurredAtMillis: Long,
    val operation: VaultLifecycleOperation?,
    val transactionId: String?,
    val consumedOutpoint: VaultLifecycleOutpoint?,
    val recordHash: String,
) {
    // Throws IllegalArgumentException if any field is malformed or the record hash does not match.
    fun validate() {
        walletRootId.requireVaultIdentifier()
        vaultId.requireVaultIdentifier()
        eventId.requireVaultHash()
        eventHash.requireVaultHash()
        require(expectedRevision > 0L && resultRevision > 0L)
        expectedStateHash.requireVaultHash()
        resultStateHash.requireVaultHash()
        // The Long.MAX_VALUE bound keeps expectedRevision + 1 from overflowing; for example,
        // expected 5 requires result 6.
        require(expectedRevision < Long.MAX_VALUE && resultRevision == expectedRevision + 1L)
        // Zero is accepted as a timestamp; only negatives fail.
        require(occurredAtMillis >= 0L)
        transactionId.requireOptionalVaultHash()
        recordHash.requireVaultHash()
        // A null outpoint skips this check; whether it is required depends on the event type
        // below.
        consumedOutpoint?.validate()
        // TransitionObserved needs all three of operation, transactionId and consumedOutpoint, and
        // every other type needs none, so a partial set fails either way.
        if (eventType == VaultLifecycleEventType.TransitionObserved) {
            require(operation != null && transactionId != null && consumedOutpoint != null)
        } else {
            require(operation == null && transactionId == null && consumedOutpoint == null)
        }
        // Hashes the persisted string forms of the enums and the outpoint's parts, the same shapes
        // the flat entity stores.
        require(
            recordHash == vaultLifecycleEventRecordHash(
                walletRootId = walletRootId,
                vaultId = vaultId,
                eventId = eventId,
                eventHash = eventHash,
                eventType = eventType.persistedValue,
                expectedRevision = expectedRevision,
                expectedStateHash = expectedStateHash,
                resultRevision = resultRevision,
                resultStateHash = resultStateHash,
                occurredAtMillis = occurredAtMillis,
                operation = operation?.persistedValue,
                transactionId = transactionId,
                consumedTransactionId = consumedOutpoint?.transactionId,
                consumedOutputIndex = consumedOutpoint?.index,
            )
        )
    }
}
