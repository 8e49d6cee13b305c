/*
 * Builds and restores encrypted wallet identity recovery archives, refusing both directions unless
 * identity rotation is enabled for the given network. Export checks the recovery public key,
 * derives a key id from it, and takes a storage snapshot tagged with that id, the export id and
 * the timestamp. The codec then signs and encrypts that snapshot. Restore has the codec verify and
 * decrypt the archive against the expected network and key, then writes the recovered snapshot
 * back through storage. Signing, encryption, verification and decryption are passed in on each
 * call, so the coordinator keeps only storage and configuration.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

class RoomWalletIdentityRecoveryCoordinator(
    private val storage: RoomWalletIdentityStorage,
    private val configuration: WalletV2FeatureConfiguration
) {
    suspend fun exportEncrypted(
        network: CoreNetwork,
        recoveryPublicKeyHex: String,
        exportId: String = WalletIdentityRecoveryCodec.randomExportId(),
        createdAtMillis: Long,
        signing: WalletIdentityRecoverySigningDependencies,
        encryptor: WalletIdentityRotationEncryptor
    ): PreparedWalletIdentityRecoveryArchive {
        // The feature check comes before key validation, so a disabled network reports
        // FeatureDisabled even when the key is also invalid.
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw WalletIdentityRecoveryException(WalletIdentityRecoveryFailure.FeatureDisabled)
        }
        if (!WalletIdentityRecoveryCodec.validRecoveryPublicKey(recoveryPublicKeyHex)) {
            throw WalletIdentityRecoveryException(WalletIdentityRecoveryFailure.InvalidRecoveryKey)
        }
        val keyId = WalletIdentityRecoveryCodec.recoveryKeyId(recoveryPublicKeyHex)
        val snapshot = storage.recoverySnapshot(
            network = network,
            recoveryKeyId = keyId,
            exportId = exportId,
            createdAtMillis = createdAtMillis
        )
        return WalletIdentityRecoveryCodec.prepare(
            snapshot = snapshot,
            recoveryPublicKeyHex = recoveryPublicKeyHex,
            configuration = configuration,
            signing = signing,
            encryptor = encryptor
        )
    }

    suspend fun restoreEncrypted(
        canonicalArchiveJson: String,
        network: CoreNetwork,
        recoveryPublicKeyHex: String,
        verification: WalletIdentityRotationVerificationDependencies,
        decryptor: WalletIdentityRotationDecryptor
    ): WalletIdentityRecoveryRestoreResult {
        if (!WalletIdentityRotationAvailability.isEnabled(configuration, network)) {
            throw WalletIdentityRecoveryException(WalletIdentityRecoveryFailure.FeatureDisabled)
        }
        // Restore does no key-format check of its own; the key, expected network and verification
        // dependencies all go to the codec's open call.
        val archive = WalletIdentityRecoveryCodec.open(
            canonicalArchiveJson = canonicalArchiveJson,
            expectedNetwork = network,
            recoveryPublicKeyHex = recoveryPublicKeyHex,
            configuration = configuration,
            verification = verification,
            decryptor = decryptor
        )
        // Storage is reached only after open returns, so an exception from open writes nothing.
        return storage.restoreRecoverySnapshot(archive.envelope.snapshot)
    }
}
