/*
 * Three outcomes of handling a direct invite handoff.
 */
package com.alnemex.android.chat

internal enum class DirectInviteHandoffOutcome {
    NotIntercepted,
    Deferred,
    Processed,
}
