/*
 * Wraps a beneficiary recovery package either as plain bytes or as bytes plus a passphrase. It
 * sends each of the three native projections to the adapter entry point that fits that form: Clear
 * calls projectV1, and Encrypted calls openAndProjectEncryptedV1 with the passphrase added.
 * Callers can therefore run policy, chain-binding request and submission candidate projection
 * through the abstract methods without knowing which form they hold.
 */
package com.alnemex.android.wallet

/**
 * The class is sealed, so Clear and Encrypted are the only forms, and every projection method must
 * be implemented by both.
 */
sealed class InactivityRecoveryBeneficiaryExecutionArtifact {
    abstract val packageSize: Int

    internal abstract fun isStructurallyValid(): Boolean

    internal abstract fun projectPolicy(
        adapter: InactivityRecoveryBeneficiaryPolicyNativeAdapter,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoveryBeneficiaryPolicyProjectionV1

    internal abstract fun projectChainBindingRequest(
        adapter: InactivityRecoveryChainBindingRequestNativeAdapter,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoveryChainBindingRequestV1

    internal abstract fun projectSubmissionCandidate(
        adapter: InactivityRecoverySubmissionCandidateNativeAdapter,
        envelopeBytes: ByteArray,
        contextBytes: ByteArray,
        nowMillis: Long,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoverySubmissionCandidateV1

    /**
     * The package needs no secret, so each projection hands the bytes straight to the adapter's
     * plain projectV1 entry point.
     */
    class Clear(packageBytes: ByteArray) : InactivityRecoveryBeneficiaryExecutionArtifact() {
        /**
         * The constructor copies the array, so later writes to the caller's array do not change
         * the stored package. Each projection below then passes a further copy, so an adapter that
         * writes into its argument cannot alter the stored bytes either.
         */
        private val packageBytes = packageBytes.copyOf()

        override val packageSize: Int
            get() = packageBytes.size

        /**
         * Only emptiness is checked here. Size limits and content checks are left to the
         * coordinator and the native adapters.
         */
        override fun isStructurallyValid(): Boolean = packageBytes.isNotEmpty()

        internal override fun projectPolicy(
            adapter: InactivityRecoveryBeneficiaryPolicyNativeAdapter,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.projectV1(packageBytes.copyOf(), configuration)

        internal override fun projectChainBindingRequest(
            adapter: InactivityRecoveryChainBindingRequestNativeAdapter,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.projectV1(packageBytes.copyOf(), configuration)

        internal override fun projectSubmissionCandidate(
            adapter: InactivityRecoverySubmissionCandidateNativeAdapter,
            envelopeBytes: ByteArray,
            contextBytes: ByteArray,
            nowMillis: Long,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.projectV1(
            packageBytes.copyOf(),
            envelopeBytes,
            contextBytes,
            nowMillis,
            configuration,
        )
    }

    /**
     * Every projection sends the package and passphrase together to openAndProjectEncryptedV1, so
     * each adapter opens the package on its own.
     */
    class Encrypted(
        packageBytes: ByteArray,
        passphraseBytes: ByteArray,
    ) : InactivityRecoveryBeneficiaryExecutionArtifact() {
        private val packageBytes = packageBytes.copyOf()
        /**
         * The passphrase is copied on the way in and copied again for each adapter call, in the
         * same way as the package bytes.
         */
        private val passphraseBytes = passphraseBytes.copyOf()

        override val packageSize: Int
            get() = packageBytes.size

        /**
         * Both arrays must be non-empty. For example, an empty passphrase fails here even when the
         * package holds data.
         */
        override fun isStructurallyValid(): Boolean =
            packageBytes.isNotEmpty() && passphraseBytes.isNotEmpty()

        internal override fun projectPolicy(
            adapter: InactivityRecoveryBeneficiaryPolicyNativeAdapter,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.openAndProjectEncryptedV1(
            packageBytes.copyOf(),
            passphraseBytes.copyOf(),
            configuration,
        )

        internal override fun projectChainBindingRequest(
            adapter: InactivityRecoveryChainBindingRequestNativeAdapter,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.openAndProjectEncryptedV1(
            packageBytes.copyOf(),
            passphraseBytes.copyOf(),
            configuration,
        )

        /**
         * The envelope and context bytes are passed on as received. Only the stored package and
         * passphrase are copied.
         */
        internal override fun projectSubmissionCandidate(
            adapter: InactivityRecoverySubmissionCandidateNativeAdapter,
            envelopeBytes: ByteArray,
            contextBytes: ByteArray,
            nowMillis: Long,
            configuration: WalletV2FeatureConfiguration,
        ) = adapter.openAndProjectEncryptedV1(
            packageBytes.copyOf(),
            passphraseBytes.copyOf(),
            envelopeBytes,
            contextBytes,
            nowMillis,
            configuration,
        )
    }
}
