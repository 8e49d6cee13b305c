/*
 * Turns the build's requested wallet V2 feature switches into the features that are actually
 * enabled. buildConfiguration reads the BuildConfig constants and passes them to configuration.
 * configuration ANDs each request with foundationEnabled and with the requests of the features it
 * depends on, then packs the results into a WalletV2FeatureConfiguration. No state is kept between
 * calls, so the outcome depends only on the booleans passed in.
 */
package com.alnemex.android.wallet

import com.alnemex.android.BuildConfig

/**
 * configuration applies one exclusion besides its prerequisites: inactivityVaultEnabled and
 * automationWatchtowerEnabled require mainnetRequested to be false, checked on the request itself
 * rather than on mainnetTransactionsEnabled. For example, requesting foundation, mainnet, contract
 * execution and inactivity vault gives inactivityVaultEnabled false. With mainnet not requested it
 * becomes true, and the watchtower also needs its own request.
 */
internal object WalletV2FeatureFlags {
    /**
     * Has no backing field, so every read runs the getter, calls configuration and builds a new
     * WalletV2FeatureConfiguration from the compile-time BuildConfig constants. Every requested
     * parameter is passed explicitly here, so the false defaults of configuration never apply on
     * this path. A flag added to configuration but not wired in here keeps its default and stays
     * false in the build.
     */
    val buildConfiguration: WalletV2FeatureConfiguration
        get() = configuration(
            foundationEnabled = BuildConfig.KBEAMWALLET_ANDROID_V2_FOUNDATION_ENABLED,
            mainnetRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_MAINNET_ENABLED,
            privateReceiveRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PRIVATE_RECEIVE_ENABLED,
            paymentRequestRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PAYMENT_REQUESTS_ENABLED,
            balanceAggregationRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_BALANCE_AGGREGATION_ENABLED,
            privacyClusterRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PRIVACY_CLUSTERS_ENABLED,
            privateSendRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PRIVATE_SEND_ENABLED,
            safeSendRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_SAFE_SEND_ENABLED,
            paymentLedgerRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PAYMENT_LEDGER_ENABLED,
            paymentValuationRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PAYMENT_VALUATION_ENABLED,
            paymentExportRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_PAYMENT_EXPORT_ENABLED,
            communicationCompartmentRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_COMMUNICATION_COMPARTMENT_ENABLED,
            identityRotationRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_IDENTITY_ROTATION_ENABLED,
            knsIdentityRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_KNS_IDENTITY_ENABLED,
            knsMediaUploadRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_KNS_MEDIA_UPLOAD_ENABLED,
            toccataReadOnlyRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_TOCCATA_READ_ONLY_ENABLED,
            toccataContractExecutionRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_TOCCATA_CONTRACT_EXECUTION_ENABLED,
            recipientLockedPaymentRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_RECIPIENT_LOCKED_PAYMENT_ENABLED,
            scheduledPaymentRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_SCHEDULED_PAYMENT_ENABLED,
            allowlistVaultRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_ALLOWLIST_VAULT_ENABLED,
            savingsTimelockRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_SAVINGS_TIMELOCK_ENABLED,
            inactivityVaultRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_INACTIVITY_VAULT_ENABLED,
            automationWatchtowerRequested = BuildConfig.KBEAMWALLET_ANDROID_V2_AUTOMATION_WATCHTOWER_ENABLED,
        )

    /**
     * Every result needs foundationEnabled, and a dependent feature also needs its prerequisites'
     * raw requests rather than their enabled values; this matches because those enabled values are
     * themselves foundationEnabled ANDed with the same requests. Payment requests need private
     * receive. Private send needs private receive, balance aggregation and privacy clusters, and
     * safe send needs all of those plus private send. Valuation needs the ledger, and export needs
     * both. Compartments need balance aggregation, with rotation, KNS identity and media upload
     * each stacked on the previous one. Locked, scheduled, allowlist, savings and inactivity
     * features need Toccata contract execution, not read-only.
     */
    internal fun configuration(
        foundationEnabled: Boolean,
        mainnetRequested: Boolean,
        privateReceiveRequested: Boolean = false,
        paymentRequestRequested: Boolean = false,
        balanceAggregationRequested: Boolean = false,
        privacyClusterRequested: Boolean = false,
        privateSendRequested: Boolean = false,
        safeSendRequested: Boolean = false,
        paymentLedgerRequested: Boolean = false,
        paymentValuationRequested: Boolean = false,
        paymentExportRequested: Boolean = false,
        communicationCompartmentRequested: Boolean = false,
        identityRotationRequested: Boolean = false,
        knsIdentityRequested: Boolean = false,
        knsMediaUploadRequested: Boolean = false,
        toccataReadOnlyRequested: Boolean = false,
        toccataContractExecutionRequested: Boolean = false,
        recipientLockedPaymentRequested: Boolean = false,
        scheduledPaymentRequested: Boolean = false,
        allowlistVaultRequested: Boolean = false,
        savingsTimelockRequested: Boolean = false,
        inactivityVaultRequested: Boolean = false,
        automationWatchtowerRequested: Boolean = false,
    ): WalletV2FeatureConfiguration =
        WalletV2FeatureConfiguration(
            foundationEnabled = foundationEnabled,
            mainnetTransactionsEnabled = foundationEnabled && mainnetRequested,
            privateReceiveEnabled = foundationEnabled && privateReceiveRequested,
            paymentRequestV2Enabled = foundationEnabled && privateReceiveRequested && paymentRequestRequested,
            balanceAggregationEnabled = foundationEnabled && balanceAggregationRequested,
            privacyClusterEnabled = foundationEnabled && privacyClusterRequested,
            privateSendEnabled = foundationEnabled &&
                privateReceiveRequested &&
                balanceAggregationRequested &&
                privacyClusterRequested &&
                privateSendRequested,
            safeSendEnabled = foundationEnabled &&
                privateReceiveRequested &&
                balanceAggregationRequested &&
                privacyClusterRequested &&
                privateSendRequested &&
                safeSendRequested,
            paymentLedgerEnabled = foundationEnabled && paymentLedgerRequested,
            paymentValuationEnabled = foundationEnabled && paymentLedgerRequested && paymentValuationRequested,
            paymentExportEnabled = foundationEnabled &&
                paymentLedgerRequested &&
                paymentValuationRequested &&
                paymentExportRequested,
            communicationCompartmentEnabled = foundationEnabled &&
                balanceAggregationRequested &&
                communicationCompartmentRequested,
            identityRotationEnabled = foundationEnabled &&
                balanceAggregationRequested &&
                communicationCompartmentRequested &&
                identityRotationRequested,
            knsIdentityEnabled = foundationEnabled &&
                balanceAggregationRequested &&
                communicationCompartmentRequested &&
                identityRotationRequested &&
                knsIdentityRequested,
            knsMediaUploadEnabled = foundationEnabled &&
                balanceAggregationRequested &&
                communicationCompartmentRequested &&
                identityRotationRequested &&
                knsIdentityRequested &&
                knsMediaUploadRequested,
            toccataReadOnlyEnabled = foundationEnabled && toccataReadOnlyRequested,
            toccataContractExecutionEnabled = foundationEnabled && toccataContractExecutionRequested,
            recipientLockedPaymentEnabled = foundationEnabled && toccataContractExecutionRequested && recipientLockedPaymentRequested,
            scheduledPaymentEnabled = foundationEnabled &&
                toccataContractExecutionRequested &&
                scheduledPaymentRequested,
            allowlistVaultEnabled = foundationEnabled && toccataContractExecutionRequested &&
                allowlistVaultRequested,
            savingsTimelockEnabled = foundationEnabled && toccataContractExecutionRequested &&
                savingsTimelockRequested,
            inactivityVaultEnabled = foundationEnabled && toccataContractExecutionRequested &&
                inactivityVaultRequested && !mainnetRequested,
            automationWatchtowerEnabled = foundationEnabled && toccataContractExecutionRequested && inactivityVaultRequested &&
                automationWatchtowerRequested && !mainnetRequested,
        )
}
