package com.alnemex.android.growth

/**
 * Whether a sender's terminal remote observation was written durably, or stopped as a security
 * outcome.
 */
internal enum class SenderTerminalMaterializationResult {
    Durable,
    Security,
}
