package com.alnemex.android.growth

import com.alnemex.android.fast.FastMessageEnvelope

internal class DirectInviteFastHandoffPlan(
    val envelope: FastMessageEnvelope,
    exactOuterWire: ByteArray,
    val innerDirectAlias: String,
    val outerSha256: String,
) {
    // Defensive copies keep the stored wire bytes immutable from the outside.
    private val frozenOuterWire = exactOuterWire.copyOf()

    /**
     * Each call returns a fresh copy, so a caller may change it freely.
     */
    fun exactOuterWire(): ByteArray = frozenOuterWire.copyOf()
}
