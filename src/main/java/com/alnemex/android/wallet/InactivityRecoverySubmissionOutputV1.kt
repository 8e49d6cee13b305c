/*
 * One output: value in sompi, script public key version and hex, optional covenant.
 */
package com.alnemex.android.wallet

data class InactivityRecoverySubmissionOutputV1(
    val valueSompi: Long,
    val scriptPublicKeyVersion: Int,
    val scriptPublicKeyHex: String,
    val covenant: InactivityRecoverySubmissionCovenantV1?
)
