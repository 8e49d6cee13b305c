/*
 * Registration outcome: a registration key plus an expiry time in milliseconds.
 */
package com.alnemex.android.fast

data class FastPushRegisterResult(
    val registrationKey: String,
    val expiresAtMillis: Long,
)
