/*
 * Turns one activation snapshot into a gate resolution. It validates the stored activation record
 * against the wallet root and intersects the capabilities that record accepts with those the build
 * can support. From that it derives per-feature flags, a catalog status for each capability, and
 * activation and lock booleans. The object holds no state, so resolve depends only on its snapshot
 * argument. supports is the helper that maps each capability to the build flags that can serve it.
 * Flags that start new mutations additionally need base activation, the foundation flag and no
 * emergency pause.
 */
package com.alnemex.android.wallet

import java.util.Locale
import java.util.UUID

object WalletV2ExperimentalGateResolver {
    fun resolve(
        snapshot: WalletV2ExperimentalActivationSnapshot,
    ): WalletV2ExperimentalGateResolution {
        val buildConfiguration = snapshot.buildConfiguration
        // The record counts only if the state is Active, a root id is present, validated(rootId)
        // returns without throwing, and the validated record reports a valid base activation. An
        // exception from validated becomes null here, which is treated the same as having no
        // record.
        val activeRecord = snapshot.record
            ?.takeIf {
                snapshot.state == WalletV2ExperimentalActivationState.Active &&
                    snapshot.walletRootId != null
            }
            ?.let { runCatching { it.validated(snapshot.walletRootId!!) }.getOrNull() }
            ?.takeIf { it.hasValidBaseActivation }

        val baseActive = activeRecord != null
        // Writes are locked for IntegrityFailure, and also for an Active state whose record failed
        // any check above. For example, state Active with a null walletRootId gives baseActive
        // false, so writeLocked is true.
        val writeLocked = snapshot.state == WalletV2ExperimentalActivationState.IntegrityFailure ||
            (snapshot.state == WalletV2ExperimentalActivationState.Active && !baseActive)

        // When activeRecord is null, the safe call yields null for every capability, so accepted
        // is empty.
        val accepted = WalletV2ExperimentalCapability.entries
            .filter { activeRecord?.acceptsCurrentVersion(it) == true }
            .toSet()
        // Pending additions exist only once base activation holds. They are the capabilities with
        // introducedCatalogVersion at most 1 that the record does not yet accept at the current
        // version.
        val pending = if (baseActive) {
            WalletV2ExperimentalCapability.entries
                .filter {
                    it.introducedCatalogVersion <= 1 &&
                        activeRecord?.acceptsCurrentVersion(it) != true
                }
                .toSet()
        } else {
            emptySet()
        }
        // Support depends only on the build configuration, not on activation, so a capability can
        // be supported but not accepted.
        val supported = WalletV2ExperimentalCapability.entries
            .filter { supports(it, buildConfiguration) }
            .toSet()
        // Gates every flag that starts a new transaction, send, upload or contract action; read
        // and aggregation flags below do not use it.
        val noActivePause = baseActive &&
            buildConfiguration.foundationEnabled &&
            !snapshot.emergencyMutationPaused

        // A capability is usable only when base activation holds, the record accepts it and the
        // build supports it; dropping any term would enable features for unaccepted or unsupported
        // capabilities.
        fun included(
            capability: WalletV2ExperimentalCapability,
        ): Boolean = baseActive &&
            capability in accepted &&
            capability in supported

        val separateIncluded = included(WalletV2ExperimentalCapability.SeparateAddresses)
        val privacyIncluded = included(WalletV2ExperimentalCapability.AddressPrivacy)
        val communicationIncluded = included(WalletV2ExperimentalCapability.IdentityRotation)
        // True if any of the four payment or vault capabilities is included; it gates contract
        // execution, which none of them own alone.
        val encodedMode = included(WalletV2ExperimentalCapability.RecipientLockedPayments) ||
            included(WalletV2ExperimentalCapability.ScheduledPayments) ||
            included(WalletV2ExperimentalCapability.SavingsRules) ||
            included(WalletV2ExperimentalCapability.InactivityRecovery)
        // Each flag is its build flag ANDed with inclusion of the owning capability, plus
        // noActivePause for mutating features. Example: SeparateAddresses included and the
        // emergency pause on gives balanceAggregationEnabled equal to the build flag, but
        // privateReceiveEnabled and paymentRequestV2Enabled false.
        val executionConfiguration = WalletV2FeatureConfiguration(
            foundationEnabled = baseActive &&
                buildConfiguration.foundationEnabled,
            mainnetTransactionsEnabled = noActivePause &&
                buildConfiguration.mainnetTransactionsEnabled,
            privateReceiveEnabled = noActivePause &&
                separateIncluded &&
                buildConfiguration.privateReceiveEnabled,
            paymentRequestV2Enabled = noActivePause &&
                separateIncluded &&
                buildConfiguration.paymentRequestV2Enabled,
            balanceAggregationEnabled = separateIncluded &&
                buildConfiguration.balanceAggregationEnabled,
            privacyClusterEnabled = privacyIncluded &&
                buildConfiguration.privacyClusterEnabled,
            privateSendEnabled = noActivePause &&
                privacyIncluded &&
                buildConfiguration.privateSendEnabled,
            safeSendEnabled = noActivePause &&
                privacyIncluded &&
                buildConfiguration.safeSendEnabled,
            paymentLedgerEnabled = included(WalletV2ExperimentalCapability.PaymentRecordsExport) &&
                buildConfiguration.paymentLedgerEnabled,
            paymentValuationEnabled = included(WalletV2ExperimentalCapability.PaymentRecordsExport) &&
                buildConfiguration.paymentValuationEnabled,
            paymentExportEnabled = included(WalletV2ExperimentalCapability.PaymentRecordsExport) &&
                buildConfiguration.paymentExportEnabled,
            communicationCompartmentEnabled = included(WalletV2ExperimentalCapability.IdentityRotation) &&
                buildConfiguration.communicationCompartmentEnabled,
            identityRotationEnabled = noActivePause &&
                communicationIncluded &&
                buildConfiguration.identityRotationEnabled,
            knsIdentityEnabled = communicationIncluded &&
                buildConfiguration.knsIdentityEnabled,
            knsMediaUploadEnabled = noActivePause &&
                communicationIncluded &&
                buildConfiguration.knsMediaUploadEnabled,
            toccataReadOnlyEnabled = included(WalletV2ExperimentalCapability.ProgrammableProtection) &&
                buildConfiguration.toccataReadOnlyEnabled,
            toccataContractExecutionEnabled = noActivePause &&
                encodedMode &&
                buildConfiguration.toccataContractExecutionEnabled,
            recipientLockedPaymentEnabled = noActivePause &&
                included(WalletV2ExperimentalCapability.RecipientLockedPayments) &&
                buildConfiguration.recipientLockedPaymentEnabled,
            scheduledPaymentEnabled = noActivePause &&
                included(WalletV2ExperimentalCapability.ScheduledPayments) &&
                buildConfiguration.scheduledPaymentEnabled,
            allowlistVaultEnabled = noActivePause &&
                included(WalletV2ExperimentalCapability.SavingsRules) &&
                buildConfiguration.allowlistVaultEnabled,
            savingsTimelockEnabled = noActivePause &&
                included(WalletV2ExperimentalCapability.SavingsRules) &&
                buildConfiguration.savingsTimelockEnabled,
            inactivityVaultEnabled = noActivePause &&
                included(WalletV2ExperimentalCapability.InactivityRecovery) &&
                buildConfiguration.inactivityVaultEnabled,
            automationWatchtowerEnabled = included(WalletV2ExperimentalCapability.ProgrammableProtection) &&
                buildConfiguration.automationWatchtowerEnabled,
        )
        // Catalog order follows the enum entry order. The first matching branch wins. A protected
        // capability that is paused or not included is ProtectionOnly. An included capability with
        // no pause is Included, whether protected or not. Everything else, including an included
        // capability during a pause that is not protected, is TechnicallyLocked.
        val catalog = WalletV2ExperimentalCapability.entries.map { capability ->
            WalletV2ExperimentalCatalogEntry(
                capability,
                when {
                    capability in snapshot.protectedCapabilities &&
                        (snapshot.emergencyMutationPaused || !included(capability)) ->
                        WalletV2ExperimentalCatalogStatus.ProtectionOnly

                    included(capability) && !snapshot.emergencyMutationPaused ->
                        WalletV2ExperimentalCatalogStatus.Included

                    else -> WalletV2ExperimentalCatalogStatus.TechnicallyLocked
                },
            )
        }
        // The root id must already be in lowercase canonical UUID form.
        val rootCanonical = snapshot.walletRootId?.let {
            // Parsing and re-serialising must reproduce the exact input. An uppercase UUID or a
            // non-UUID string compares unequal or throws, both giving false; a null root reaches
            // the elvis and is also false.
            runCatching { UUID.fromString(it).toString().lowercase(Locale.ROOT) == it }
                .getOrDefault(false)
        } ?: false
        // buildConfiguration is passed through unchanged, while newUseConfiguration carries the
        // gated flags. canActivate requires the Inactive state, the foundation flag, and either no
        // root id or a canonical one. hasIntegrityFailure carries writeLocked rather than just the
        // IntegrityFailure state.
        return WalletV2ExperimentalGateResolution(
            buildConfiguration = buildConfiguration,
            newUseConfiguration = executionConfiguration,
            catalog = catalog,
            acceptedCapabilities = accepted,
            acceptedCatalogVersion = activeRecord?.acceptedCatalogVersion,
            pendingAdditions = pending,
            supportedCapabilities = supported,
            protectedCapabilities = snapshot.protectedCapabilities,
            canActivate = snapshot.state == WalletV2ExperimentalActivationState.Inactive &&
                (snapshot.walletRootId == null || rootCanonical) &&
                buildConfiguration.foundationEnabled,
            isPermanentlyActivated = baseActive,
            protectionVisibilityRequired = snapshot.protectedCapabilities.isNotEmpty(),
            allowsNewMutations = noActivePause,
            emergencyMutationPaused = snapshot.emergencyMutationPaused,
            hasIntegrityFailure = writeLocked,
        )
    }

    /**
     * With the foundation flag off, nothing is supported. Otherwise a capability is supported if
     * any listed build flag is on. Some execution flags do not count toward support:
     * PaymentRecordsExport with only paymentValuationEnabled on is unsupported, so valuation is
     * off too. The when has no else, so every new enum entry needs a branch to compile.
     */
    private fun supports(
        capability: WalletV2ExperimentalCapability,
        build: WalletV2FeatureConfiguration,
    ): Boolean = build.foundationEnabled && when (capability) {
        WalletV2ExperimentalCapability.SeparateAddresses ->
            build.privateReceiveEnabled || build.balanceAggregationEnabled

        WalletV2ExperimentalCapability.AddressPrivacy ->
            build.privacyClusterEnabled ||
                build.privateSendEnabled ||
                build.safeSendEnabled

        WalletV2ExperimentalCapability.IdentityRotation ->
            build.communicationCompartmentEnabled ||
                build.identityRotationEnabled ||
                build.knsIdentityEnabled

        WalletV2ExperimentalCapability.RecipientLockedPayments ->
            build.recipientLockedPaymentEnabled

        WalletV2ExperimentalCapability.ScheduledPayments ->
            build.scheduledPaymentEnabled

        WalletV2ExperimentalCapability.SavingsRules ->
            build.allowlistVaultEnabled || build.savingsTimelockEnabled

        WalletV2ExperimentalCapability.InactivityRecovery ->
            build.inactivityVaultEnabled

        WalletV2ExperimentalCapability.ProgrammableProtection ->
            build.toccataReadOnlyEnabled ||
                build.automationWatchtowerEnabled

        WalletV2ExperimentalCapability.PaymentRecordsExport ->
            build.paymentLedgerEnabled || build.paymentExportEnabled
    }
}
