/*
 * Handshake preparation outcome; rehomedControlRow defaults to false when not given.
 */
package com.alnemex.android.db

internal data class AuthoritativeIndexerHandshakePreparation(
    val allowed: Boolean,
    val previousMessage: MessageEntity?,
    val rehomedControlRow: Boolean = false,
)
