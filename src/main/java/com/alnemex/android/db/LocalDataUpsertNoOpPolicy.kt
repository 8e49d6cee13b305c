package com.alnemex.android.db

/**
 * Decides whether an upsert would leave a row unchanged. Comparisons ignore
 * only the local audit timestamp where the entity has one.
 */
internal object LocalDataUpsertNoOpPolicy {
    /**
     * A null existing row is never unchanged. Copying the candidate's timestamp makes a
     * timestamp-only difference count as unchanged.
     */
    fun contactUnchanged(existing: ContactEntity?, candidate: ContactEntity): Boolean = existing?.copy(
        updatedAtMillis = candidate.updatedAtMillis,
    ) == candidate

    /**
     * Compared in full, with no field ignored.
     */
    fun conversationUnchanged(existing: ConversationEntity?, candidate: ConversationEntity): Boolean = existing == candidate

    fun contextualAliasUnchanged(
        existing: ContextualAliasEntity?,
        candidate: ContextualAliasEntity,
    ): Boolean = existing?.copy(updatedAtMillis = candidate.updatedAtMillis) == candidate

    /**
     * Keeps a known existing source rather than downgrading it; otherwise uses the
     * trimmed incoming source, or "unknown" when that is blank.
     */
    fun resolvedContextualAliasSource(existing: String?, incoming: String): String {
        val existingTrimmed = existing?.trim()
        // "unknown" matches in any case, so an existing " Unknown " with incoming " sms " gives
        // "sms".
        if (!existingTrimmed.isNullOrEmpty() && !existingTrimmed.equals("unknown", ignoreCase = true)) {
            return existingTrimmed
        }
        // Blank incoming yields "unknown".
        return incoming.trim().takeIf { it.isNotEmpty() } ?: "unknown"
    }

    fun receiptUnchanged(existing: MessageReceiptEntity?, candidate: MessageReceiptEntity): Boolean = existing?.copy(
        updatedAtMillis = candidate.updatedAtMillis,
    ) == candidate
}
