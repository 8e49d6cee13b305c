/*
 * Reports an indexer ingest's insert count and the strings processed without a stable message.
 */
package com.alnemex.android.chat

internal data class PreparedIndexerIngestResult(
    val inserted: Int,
    val processedWithoutStableMessage: Set<String>,
)
