/*
 * Checks feature flags and input sizes, then passes copies of the caller's buffers to a native
 * projector and decodes the string it returns into an InactivityRecoverySubmissionCandidateV1.
 * There are two entry points: a clear path taking export, envelope and context bytes plus a
 * timestamp, and an encrypted path that also takes a passphrase. Both run requireEnabled before
 * requireInputs and copy only after both pass, so a failed check never reaches a projector. The
 * projectors are constructor parameters that default to NativeAlneMexCore functions.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore

/**
 * Either projector can be replaced by any function with the same parameter list returning a
 * String.
 */
class InactivityRecoverySubmissionCandidateNativeAdapter(
    private val clearProjector: (
        ByteArray,
        ByteArray,
        ByteArray,
        Long
    ) -> String = NativeAlneMexCore::projectInactivityRecoverySubmissionCandidateV1,
    private val encryptedProjector: (
        ByteArray,
        ByteArray,
        ByteArray,
        ByteArray,
        Long
    ) -> String = NativeAlneMexCore::projectInactivityRecoverySubmissionCandidateEncryptedV1
) {
    fun projectV1(
        exportBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoverySubmissionCandidateV1 {
        // A disabled configuration fails with IllegalStateException before any input is checked.
        requireEnabled(configuration)
        // Passing null skips the passphrase check, which only the encrypted path needs.
        requireInputs(
            exportBytes = exportBytes,
            passphraseBytes = null,
            envelopeBytes = envelopeBytes,
            contextBytes = contextBytes,
            nowMillis = nowMillis
        )
        // The native projector only ever sees copies of the caller's buffers.
        val exportCopy = exportBytes.copyOf()
        val envelopeCopy = envelopeBytes.copyOf()
        val contextCopy = contextBytes.copyOf()
        return InactivityRecoverySubmissionCandidateCodec.decode(
            clearProjector(exportCopy, envelopeCopy, contextCopy, nowMillis)
        )
    }

    fun openAndProjectEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoverySubmissionCandidateV1 {
        requireEnabled(configuration)
        requireInputs(
            exportBytes = exportBytes,
            passphraseBytes = passphraseBytes,
            envelopeBytes = envelopeBytes,
            contextBytes = contextBytes,
            nowMillis = nowMillis
        )
        val exportCopy = exportBytes.copyOf()
        // The passphrase is copied like the other buffers before it is handed over.
        val passphraseCopy = passphraseBytes.copyOf()
        val envelopeCopy = envelopeBytes.copyOf()
        val contextCopy = contextBytes.copyOf()
        return InactivityRecoverySubmissionCandidateCodec.decode(
            encryptedProjector(
                exportCopy,
                passphraseCopy,
                envelopeCopy,
                contextCopy,
                nowMillis
            )
        )
    }

    // Available only with contract execution and the inactivity vault enabled, and never on mainnet.
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) {
        // foundationEnabled is also required, so all four conditions must hold or
        // IllegalStateException is thrown.
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled
        )
    }

    private fun requireInputs(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray?,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long
    ) {
        // Each buffer must be non-empty and within its limit: for example, a 98,305-byte export
        // (96 × 1024 + 1) fails with IllegalArgumentException.
        require(exportBytes.size in 1..MAXIMUM_EXPORT_BYTES)
        require(passphraseBytes == null || passphraseBytes.isNotEmpty())
        require(envelopeBytes.size in 1..MAXIMUM_ENVELOPE_BYTES)
        require(contextBytes.size in 1..MAXIMUM_CONTEXT_BYTES)
        // A timestamp of zero or any negative value is rejected.
        require(nowMillis > 0)
    }

    private companion object {
        /**
         * The limits are 98,304, 16,384 and 4,096 bytes.
         */
        const val MAXIMUM_EXPORT_BYTES = 96 * 1024
        const val MAXIMUM_ENVELOPE_BYTES = 16 * 1024
        const val MAXIMUM_CONTEXT_BYTES = 4 * 1024
    }
}
