package com.alnemex.android.chat

/**
 * Mapped from the "alnemex/delete-pending" and "alnemex/delete-confirmed" payload types.
 */
internal enum class ChainDeleteAckTargetState {
    Pending,
    Confirmed
}
