/*
 * Holds a decoded beneficiary policy and finds which of its beneficiaries belong to the caller's
 * own keys. Instances come only through create, and the beneficiary list is copied at
 * construction, so later changes to the caller's list do not leak in. Hex input is parsed into
 * validated keys and then matched against beneficiaries in policy order. Equality and hashing
 * cover every field, including the full beneficiary list.
 */
package com.alnemex.android.wallet

import java.util.Collections

class InactivityRecoveryBeneficiaryPolicyProjectionV1 private constructor(
    val schemaVersion: Int,
    val type: String,
    val preflight: InactivityRecoveryBeneficiaryPolicyAttestationV1,
    val stateHash: String,
    val beneficiaryCommitment: String,
    beneficiaries: List<InactivityRecoveryBeneficiaryV1>,
) {
    /**
     * ArrayList snapshots the input, and unmodifiableList blocks mutation through this property.
     */
    val beneficiaries: List<InactivityRecoveryBeneficiaryV1> =
        Collections.unmodifiableList(ArrayList(beneficiaries))

    fun matchOwnPublicKeys(
        ownPublicKeys: Set<InactivityRecoveryBeneficiaryPublicKey>,
    ): List<InactivityRecoveryBeneficiaryMatchV1> {
        // More than 256 keys throws IllegalArgumentException before any matching work.
        require(ownPublicKeys.size <= MAXIMUM_LOCAL_KEYS)
        val candidates = ownPublicKeys.toSet()
        // The result keeps policy order, and a key listed in several entries matches each of them;
        // empty input yields an empty list.
        return beneficiaries.mapNotNull { beneficiary ->
            if (beneficiary.publicKey in candidates) {
                InactivityRecoveryBeneficiaryMatchV1(
                    beneficiary.slot,
                    beneficiary.publicKey,
                    beneficiary.bps,
                )
            } else {
                null
            }
        }
    }

    fun matchOwnPublicKeyHexes(
        ownPublicKeyHexes: Set<String>,
    ): List<InactivityRecoveryBeneficiaryMatchV1> {
        // Size is checked before parsing, so oversized input is rejected without running the curve
        // check on each hex string; any invalid hex makes parse throw.
        require(ownPublicKeyHexes.size <= MAXIMUM_LOCAL_KEYS)
        return matchOwnPublicKeys(
            ownPublicKeyHexes.mapTo(linkedSetOf(), InactivityRecoveryBeneficiaryPublicKey::parse),
        )
    }

    override fun equals(other: Any?): Boolean =
        other is InactivityRecoveryBeneficiaryPolicyProjectionV1 &&
            schemaVersion == other.schemaVersion &&
            type == other.type &&
            preflight == other.preflight &&
            stateHash == other.stateHash &&
            beneficiaryCommitment == other.beneficiaryCommitment &&
            beneficiaries == other.beneficiaries

    /**
     * Folds the same fields that equals compares with multiplier 31, so equal projections hash
     * equal.
     */
    override fun hashCode(): Int {
        var result = schemaVersion
        result = result * 31 + type.hashCode()
        result = result * 31 + preflight.hashCode()
        result = result * 31 + stateHash.hashCode()
        result = result * 31 + beneficiaryCommitment.hashCode()
        result = result * 31 + beneficiaries.hashCode()
        return result
    }

    companion object {
        private const val MAXIMUM_LOCAL_KEYS = 256

        fun create(
            schemaVersion: Int,
            type: String,
            preflight: InactivityRecoveryBeneficiaryPolicyAttestationV1,
            stateHash: String,
            beneficiaryCommitment: String,
            beneficiaries: List<InactivityRecoveryBeneficiaryV1>,
        ): InactivityRecoveryBeneficiaryPolicyProjectionV1 =
            InactivityRecoveryBeneficiaryPolicyProjectionV1(
                schemaVersion = schemaVersion,
                type = type,
                preflight = preflight,
                stateHash = stateHash,
                beneficiaryCommitment = beneficiaryCommitment,
                beneficiaries = beneficiaries,
            )
    }
}
