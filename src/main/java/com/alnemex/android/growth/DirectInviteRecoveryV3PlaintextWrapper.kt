/*
 * Holds a payload copied on construction and copied again on every read.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3PlaintextWrapper internal constructor(payload: ByteArray) {
    private val frozenPayload: ByteArray = payload.copyOf()

    fun payload(): ByteArray = frozenPayload.copyOf()
}
