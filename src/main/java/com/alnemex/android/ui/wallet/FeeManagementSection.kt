/*
 * Holds the fee-policy settings, the mempool size, update time and status text, the refresh flag
 * and two callbacks, and hands all of them unchanged to FeeManagementPanel when Content runs
 * inside a column. The class keeps no state of its own. Edits and refresh requests go back only
 * through onFeePolicySettingsChange and onRefreshFeeMempool. Because every field is a private val,
 * new values show only when the caller builds a new instance.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.alnemex.android.wallet.KaspaFeePolicySettings

internal class FeeManagementSection(
    private val feePolicySettings: KaspaFeePolicySettings,
    private val feeMempoolSize: Long?,
    private val feeMempoolUpdatedAtMillis: Long?,
    private val feeMempoolStatus: String,
    private val isFeeMempoolRefreshing: Boolean,
    private val onFeePolicySettingsChange: (KaspaFeePolicySettings) -> Unit,
    private val onRefreshFeeMempool: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        FeeManagementPanel(
            feePolicySettings = feePolicySettings,
            feeMempoolSize = feeMempoolSize,
            feeMempoolUpdatedAtMillis = feeMempoolUpdatedAtMillis,
            feeMempoolStatus = feeMempoolStatus,
            isFeeMempoolRefreshing = isFeeMempoolRefreshing,
            onFeePolicySettingsChange = onFeePolicySettingsChange,
            onRefreshFeeMempool = onRefreshFeeMempool,
        )
    }
}
