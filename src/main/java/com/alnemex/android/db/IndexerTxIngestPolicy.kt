package com.alnemex.android.db

import java.util.Locale

internal object IndexerTxIngestPolicy {
    fun isReplaceablePlaceholder(existingPayloadType: String?): Boolean {
        // Null means there is no existing row, which is never a placeholder.
        val payloadType = existingPayloadType?.trim()?.lowercase(Locale.US) ?: return false
        return payloadType.startsWith("alnemex/push-") ||
            payloadType.startsWith("alnemex/indexer-")
    }

    fun isStableMessage(existingPayloadType: String?): Boolean {
        return existingPayloadType != null && !isReplaceablePlaceholder(existingPayloadType)
    }

    /**
     * Placeholders are always reprocessed and stable rows never are. With no row, processing runs
     * only if not already done.
     */
    fun shouldProcess(existingPayloadType: String?, wasProcessedWithoutStableMessage: Boolean): Boolean {
        return if (isReplaceablePlaceholder(existingPayloadType)) {
            true
        } else if (existingPayloadType != null) {
            false
        } else {
            !wasProcessedWithoutStableMessage
        }
    }

    /**
     * As [shouldProcess], except that the wallet's own stored handshake is ingested once, as a
     * transaction without a row is, so that its response marks the request accepted.
     */
    fun shouldProcessControl(existingPayloadType: String?, wasProcessedControl: Boolean): Boolean {
        return if (isReplaceablePlaceholder(existingPayloadType)) {
            true
        } else if (existingPayloadType != null && !existingPayloadType.trim().equals("alnemex/handshake", ignoreCase = true)) {
            false
        } else {
            !wasProcessedControl
        }
    }
}
