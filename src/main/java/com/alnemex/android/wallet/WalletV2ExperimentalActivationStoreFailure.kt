/*
 * Failure kinds carried by WalletV2ExperimentalActivationStoreException, covering payload,
 * encryption, persistence, verification and rollback.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalActivationStoreFailure {
    CorruptPayload,
    EncryptionFailure,
    PersistenceFailure,
    VerificationFailure,
    RollbackFailure,
}
