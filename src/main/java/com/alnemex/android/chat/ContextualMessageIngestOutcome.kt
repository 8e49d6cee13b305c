package com.alnemex.android.chat

/**
 * Result of local contextual-message ingestion.
 */
data class ContextualMessageIngestOutcome(
    /** Rows inserted by this ingestion. */
    val inserted: Int,
    /** True when the message was processed. */
    val processed: Boolean,
)
