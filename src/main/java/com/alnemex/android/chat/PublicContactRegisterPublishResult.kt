/*
 * Carries a published register profile with its transaction id and fee details.
 */
package com.alnemex.android.chat

internal data class PublicContactRegisterPublishResult(
    val txId: String,
    val profile: PublicContactRegisterProfile,
    val feeSompi: ULong,
    val feeMultiplier: Double,
)
