/*
 * Reports a sweep failure whose fixed German message asks the user to wait for balance sync and
 * send again.
 */
package com.alnemex.android.chat

internal class ChatPaymentSweepRetryException(
    val reasonCode: String,
    cause: Throwable? = null
) : IllegalArgumentException(
    "Dein KAS-Guthaben wird gerade synchronisiert. Bitte kurz warten und erneut senden.",
    cause
)
