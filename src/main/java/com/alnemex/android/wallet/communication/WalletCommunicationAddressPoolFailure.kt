/*
 * Lists the ways an address pool operation can fail, each with a stable lowercase string that also
 * serves as the exception message.
 */
package com.alnemex.android.wallet.communication

enum class WalletCommunicationAddressPoolFailure(
    val wireValue: String,
) {
    InvalidPolicy("invalid_policy"),
    SeedUnavailable("seed_unavailable"),
    IndexExhausted("index_exhausted"),
    AllocationUnavailable("allocation_unavailable"),
    ActivationUnavailable("activation_unavailable"),
    RegistryConflict("registry_conflict"),
    InvalidRotation("invalid_rotation"),
    RotationExpired("rotation_expired"),
    GraceActive("grace_active"),
}
