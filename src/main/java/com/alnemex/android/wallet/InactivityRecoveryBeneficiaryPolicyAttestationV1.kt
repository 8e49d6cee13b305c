/*
 * Holds the preflight attestation flags that the beneficiary policy codec checks and then fills
 * with its single accepted combination of values.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryBeneficiaryPolicyAttestationV1(
    val schemaVersion: Int,
    val type: String,
    val authorizationVerified: Boolean,
    val packageDigestVerified: Boolean,
    val scriptCommitmentsVerified: Boolean,
    val nativePackageAttested: Boolean,
    val chainBindingVerified: Boolean,
    val submissionReady: Boolean,
    val keyless: Boolean,
    val mainnetAllowed: Boolean,
)
