/*
 * Lists the outcomes of decrypting bootstrap data. Decrypted copies the plaintext on construction
 * and again on every read, so neither the caller's array nor a returned array can change the
 * stored bytes.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3BootstrapDecryptOutcome {
    class Decrypted(plaintext: ByteArray) : DirectInviteRecoveryV3BootstrapDecryptOutcome { private val frozenPlaintext = plaintext.copyOf(); fun plaintext(): ByteArray = frozenPlaintext.copyOf() }
    data object SessionAdoptionRequired : DirectInviteRecoveryV3BootstrapDecryptOutcome
    data object SecurityLocked : DirectInviteRecoveryV3BootstrapDecryptOutcome
    data object GuardRejected : DirectInviteRecoveryV3BootstrapDecryptOutcome
    data object GateOff : DirectInviteRecoveryV3BootstrapDecryptOutcome
    data object Conflict : DirectInviteRecoveryV3BootstrapDecryptOutcome
}
