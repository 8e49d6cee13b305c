/*
 * Holds one beneficiary's slot, public key and bps as an immutable value.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryV1(
    val slot: Int,
    val publicKey: InactivityRecoveryBeneficiaryPublicKey,
    val bps: Int,
)
