/*
 * Holds wallet feature switches as one immutable value. Callers must give the first two flags, and
 * every other flag defaults to off. The companion offers a shared instance with every flag off.
 */
package com.alnemex.android.wallet

/**
 * As a data class, equality and copy cover all flags, so copy(privateSendEnabled = true) yields a
 * variant that differs in that flag only.
 */
data class WalletV2FeatureConfiguration(
    val foundationEnabled: Boolean,
    val mainnetTransactionsEnabled: Boolean,
    val privateReceiveEnabled: Boolean = false,
    val paymentRequestV2Enabled: Boolean = false,
    val balanceAggregationEnabled: Boolean = false,
    val privacyClusterEnabled: Boolean = false,
    val privateSendEnabled: Boolean = false,
    val safeSendEnabled: Boolean = false,
    val paymentLedgerEnabled: Boolean = false,
    val paymentValuationEnabled: Boolean = false,
    val paymentExportEnabled: Boolean = false,
    val communicationCompartmentEnabled: Boolean = false,
    val identityRotationEnabled: Boolean = false,
    val knsIdentityEnabled: Boolean = false,
    val knsMediaUploadEnabled: Boolean = false,
    val toccataReadOnlyEnabled: Boolean = false,
    val toccataContractExecutionEnabled: Boolean = false,
    val recipientLockedPaymentEnabled: Boolean = false,
    val scheduledPaymentEnabled: Boolean = false,
    val allowlistVaultEnabled: Boolean = false,
    val savingsTimelockEnabled: Boolean = false,
    val inactivityVaultEnabled: Boolean = false,
    val automationWatchtowerEnabled: Boolean = false
) {
    companion object {
        /**
         * Passing false for the two required flags leaves every field false.
         */
        val Disabled = WalletV2FeatureConfiguration(
            foundationEnabled = false,
            mainnetTransactionsEnabled = false
        )
    }
}
