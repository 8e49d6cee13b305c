package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ProtectedFundsTemplateKind
import com.alnemex.android.wallet.WalletV2ProtectedFundsCategorySummary
import com.alnemex.android.wallet.WalletV2ProtectedFundsOverview

/** Debug-only preview mode for the protected-funds category index and template detail screens,
 * resolved from a launch token via [resolve]. */
data class WalletV2ProtectedFundsDebugPreviewMode(
    val initialTemplateKind: ProtectedFundsTemplateKind?,
    /** When `true`, [overviewLoader] returns a loader for the fixed [LiveOverview] sample;
     * `false` is the default "debug preview, no live overview" mode. */
    val showsLiveOverview: Boolean = false,
) {
    /** Returns the debug overview loader when [showsLiveOverview] is true, else `null`. */
    fun overviewLoader(): (suspend () -> WalletV2ProtectedFundsOverview)? =
        if (showsLiveOverview) LiveOverviewLoader else null

    /**
     * Amounts are in sompi; the four categories sum to 525_000_000 protected sompi
     * (175_000_000 + 50_000_000 + 300_000_000 + 0).
     */
    companion object {
        /** Fixed sample overview served by the debug overview loader. */
        private val LiveOverview =
            WalletV2ProtectedFundsOverview(
                walletRootId = "31000000-0000-4000-8000-000000000001",
                categories =
                    listOf(
                        WalletV2ProtectedFundsCategorySummary(
                            kind = ProtectedFundsTemplateKind.RecipientLock,
                            contractCount = 2,
                            activeContractCount = 2,
                            protectedSompi = 175_000_000uL,
                        ),
                        WalletV2ProtectedFundsCategorySummary(
                            kind = ProtectedFundsTemplateKind.ScheduledPayment,
                            contractCount = 1,
                            activeContractCount = 1,
                            protectedSompi = 50_000_000uL,
                        ),
                        WalletV2ProtectedFundsCategorySummary(
                            kind = ProtectedFundsTemplateKind.SavingsLock,
                            contractCount = 1,
                            activeContractCount = 1,
                            protectedSompi = 300_000_000uL,
                        ),
                        WalletV2ProtectedFundsCategorySummary(
                            kind = ProtectedFundsTemplateKind.InactivityProtection,
                            contractCount = 1,
                            activeContractCount = 1,
                            protectedSompi = 0uL,
                        ),
                    ),
                hasWatchState = true,
                hasRestoreState = true,
            )

        /**
         * Every call returns the same LiveOverview instance, and the loader never suspends or
         * throws.
         */
        private val LiveOverviewLoader: suspend () -> WalletV2ProtectedFundsOverview = { LiveOverview }

        /** Resolves the preview-mode launch token. `"overview"` enables the live overview preview
         * without selecting a template detail screen; `"list"` (or an empty/null value) selects the
         * category index without live overview; any other value is looked up as a
         * [ProtectedFundsTemplateKind] wire token. Tokens that match no template return `null`. */
        fun resolve(rawValue: String?): WalletV2ProtectedFundsDebugPreviewMode? {
            // Null and whitespace-only tokens both become "", so they take the list branch below.
            // Surrounding spaces are dropped, so " Overview " matches "overview".
            val mode = rawValue?.trim().orEmpty()
            // Case is ignored here, so "LIST" and "List" also select the category index.
            if (mode.isEmpty() || mode.equals("list", ignoreCase = true)) {
                return WalletV2ProtectedFundsDebugPreviewMode(
                    initialTemplateKind = null,
                    showsLiveOverview = false,
                )
            }
            // Checked before the wire lookup, so "overview" never reaches fromWire.
            if (mode.equals("overview", ignoreCase = true)) {
                return WalletV2ProtectedFundsDebugPreviewMode(
                    initialTemplateKind = null,
                    showsLiveOverview = true,
                )
            }
            // A token no template matches yields null instead of falling back to the list mode.
            // The trimmed token keeps its original case when passed on.
            val kind = ProtectedFundsTemplateKind.fromWire(mode) ?: return null
            return WalletV2ProtectedFundsDebugPreviewMode(
                initialTemplateKind = kind,
                showsLiveOverview = false,
            )
        }
    }
}
