/*
 * Holds the payload text that fits, its parsed form and the envelope built from it.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class FastReferenceEnvelopeFit(
    val plaintextPayload: String,
    val parsedPayload: ParsedAlneMexChatPayload,
    val envelope: FastMessageEnvelope
)
