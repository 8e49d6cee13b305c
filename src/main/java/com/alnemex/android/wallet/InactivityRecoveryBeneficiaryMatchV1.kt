/*
 * Entry returned by policy key matching; the coordinator compares publicKey.hex with the selected
 * key.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryMatchV1(
    val slot: Int,
    val publicKey: InactivityRecoveryBeneficiaryPublicKey,
    val bps: Int,
)
