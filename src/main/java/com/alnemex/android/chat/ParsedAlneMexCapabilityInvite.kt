/*
 * Holds a parsed invite's send time in milliseconds and hex signature.
 */
package com.alnemex.android.chat

data class ParsedAlneMexCapabilityInvite(
    val sentAtMillis: Long,
    val signatureHex: String,
)
