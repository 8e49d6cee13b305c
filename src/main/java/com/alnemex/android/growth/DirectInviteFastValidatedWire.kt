package com.alnemex.android.growth

import com.alnemex.android.fast.FastMessageEnvelope

/**
 * A validated direct-invite fast envelope together with its exact outer wire
 * bytes and inner direct alias.
 */
internal data class DirectInviteFastValidatedWire(
    val envelope: FastMessageEnvelope,
    val exactOuterWire: ByteArray,
    val innerDirectAlias: String,
)
