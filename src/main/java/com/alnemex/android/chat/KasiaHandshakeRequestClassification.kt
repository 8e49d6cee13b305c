/*
 * The two outcomes a handshake payload can be sorted into.
 */
package com.alnemex.android.chat

enum class KasiaHandshakeRequestClassification {
    Request,
    Response,
}
