/*
 * Lists the three actions a handshake binding step can choose from.
 */
package com.alnemex.android.db

internal enum class AuthoritativeIndexerHandshakeBindingAction {
    Accept,
    RehomeControlRow,
    RejectTxCollision,
}
