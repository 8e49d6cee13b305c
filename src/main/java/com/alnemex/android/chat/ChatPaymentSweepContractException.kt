/*
 * Reports a full-balance sweep that could not be prepared; its fixed German message says nothing
 * was sent, and reasonCode gives the cause.
 */
package com.alnemex.android.chat

internal class ChatPaymentSweepContractException(
    val reasonCode: String,
    cause: Throwable? = null
) : IllegalArgumentException(
    "Das gesamte KAS-Guthaben konnte nicht sicher vorbereitet werden. Es wurde nichts gesendet.",
    cause
)
