/*
 * Pairs a covenant id string with an Int naming its authorizing input.
 */
package com.alnemex.android.wallet

data class InactivityRecoverySubmissionCovenantV1(
    val authorizingInput: Int,
    val covenantId: String
)
