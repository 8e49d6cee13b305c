/*
 * Resolves whether an experimental wallet capability may run a given operation, and which feature
 * configuration it runs with. allows combines three inputs: membership in the accepted and
 * supported sets, membership in the protected set, and the allowsNewMutations flag.
 * configurationFor calls allows first and returns Disabled on refusal. For NewRisky it returns
 * newUseConfiguration; for any other allowed operation it builds a narrow configuration for that
 * capability from buildConfiguration.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalGateResolution(
    val buildConfiguration: WalletV2FeatureConfiguration,
    val newUseConfiguration: WalletV2FeatureConfiguration,
    val catalog: List<WalletV2ExperimentalCatalogEntry>,
    val acceptedCapabilities: Set<WalletV2ExperimentalCapability>,
    val acceptedCatalogVersion: Int?,
    val pendingAdditions: Set<WalletV2ExperimentalCapability>,
    val supportedCapabilities: Set<WalletV2ExperimentalCapability>,
    val protectedCapabilities: Set<WalletV2ExperimentalCapability>,
    val canActivate: Boolean,
    val isPermanentlyActivated: Boolean,
    val protectionVisibilityRequired: Boolean,
    val allowsNewMutations: Boolean,
    val emergencyMutationPaused: Boolean,
    val hasIntegrityFailure: Boolean,
) {
    fun allows(
        capability: WalletV2ExperimentalCapability,
        operation: WalletV2ExperimentalOperation,
    ): Boolean {
        // A capability counts as accepted only when it is in both sets, so an accepted but
        // unsupported capability gets no acceptance-based access.
        val accepted = capability in acceptedCapabilities && capability in supportedCapabilities
        val protected = capability in protectedCapabilities

        return when (operation) {
            // Protection alone never opens NewRisky: a protected capability that is not accepted,
            // or any capability while allowsNewMutations is false, is refused.
            WalletV2ExperimentalOperation.NewRisky -> allowsNewMutations && accepted
            WalletV2ExperimentalOperation.ExistingRead,
            WalletV2ExperimentalOperation.Export,
            WalletV2ExperimentalOperation.Restore -> accepted || protected

            // An accepted capability can run protection work only if isProtective marks it;
            // protected capabilities always can.
            WalletV2ExperimentalOperation.RequiredProtection,
            WalletV2ExperimentalOperation.BackgroundProtection ->
                protected ||
                    (accepted && capability.isProtective)
        }
    }

    fun configurationFor(
        capability: WalletV2ExperimentalCapability,
        operation: WalletV2ExperimentalOperation,
    ): WalletV2FeatureConfiguration {
        // Refusal yields the all-off Disabled configuration rather than an error, so callers can
        // apply the result without checking allows themselves.
        if (!allows(capability, operation)) {
            return WalletV2FeatureConfiguration.Disabled
        }
        // NewRisky returns newUseConfiguration whole, skipping the per-capability narrowing below;
        // allows has already required allowsNewMutations here.
        if (operation == WalletV2ExperimentalOperation.NewRisky) {
            return newUseConfiguration
        }

        val protected = capability in protectedCapabilities
        // Already protected capabilities stay available even if the build has them turned off.
        fun available(buildEnabled: Boolean): Boolean = buildEnabled || protected

        // Each branch starts from Disabled and turns on only foundationEnabled and its own feature
        // group. For example, a protected AddressPrivacy whose build has privacyClusterEnabled
        // false still gets privacyClusterEnabled true, and every other flag keeps its Disabled
        // value.
        return when (capability) {
            WalletV2ExperimentalCapability.SeparateAddresses -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                balanceAggregationEnabled = available(buildConfiguration.balanceAggregationEnabled),
            )
            WalletV2ExperimentalCapability.AddressPrivacy -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                privacyClusterEnabled = available(buildConfiguration.privacyClusterEnabled),
            )
            WalletV2ExperimentalCapability.IdentityRotation -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                communicationCompartmentEnabled = available(buildConfiguration.communicationCompartmentEnabled),
                identityRotationEnabled = available(buildConfiguration.identityRotationEnabled),
                knsIdentityEnabled = available(buildConfiguration.knsIdentityEnabled),
            )
            WalletV2ExperimentalCapability.RecipientLockedPayments,
            WalletV2ExperimentalCapability.ScheduledPayments,
            WalletV2ExperimentalCapability.SavingsRules,
            WalletV2ExperimentalCapability.InactivityRecovery -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                toccataReadOnlyEnabled = available(buildConfiguration.toccataReadOnlyEnabled),
            )
            // Watchtower automation follows the operation, not the build. It is on only for
            // RequiredProtection and BackgroundProtection, and off for ExistingRead, Export and
            // Restore.
            WalletV2ExperimentalCapability.ProgrammableProtection -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                toccataReadOnlyEnabled = available(buildConfiguration.toccataReadOnlyEnabled),
                automationWatchtowerEnabled =
                    operation == WalletV2ExperimentalOperation.RequiredProtection ||
                        operation == WalletV2ExperimentalOperation.BackgroundProtection,
            )
            WalletV2ExperimentalCapability.PaymentRecordsExport -> WalletV2FeatureConfiguration.Disabled.copy(
                foundationEnabled = true,
                paymentLedgerEnabled = available(buildConfiguration.paymentLedgerEnabled),
                paymentValuationEnabled = available(buildConfiguration.paymentValuationEnabled),
                paymentExportEnabled = available(buildConfiguration.paymentExportEnabled),
            )
        }
    }

    /**
     * Only ProgrammableProtection and PaymentRecordsExport return true, which lets these two, once
     * accepted, run protection operations without being in the protected set.
     */
    private val WalletV2ExperimentalCapability.isProtective: Boolean
        get() =
            this == WalletV2ExperimentalCapability.ProgrammableProtection ||
                this == WalletV2ExperimentalCapability.PaymentRecordsExport
}
