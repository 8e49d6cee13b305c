/*
 * Carries a schema version, a type string and eight boolean flags as one immutable value with
 * data-class equality.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryChainBindingAttestationV1(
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
