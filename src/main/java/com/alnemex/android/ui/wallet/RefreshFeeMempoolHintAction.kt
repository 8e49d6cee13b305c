/*
 * No-argument callback that forwards its scope, the fee mempool states and the optional diagnostic
 * log repository to refreshFeeMempoolHint on each invocation.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The fields are MutableState handles, not values, so the refresh can write its flag, status, size
 * and timestamp into the same states the UI reads.
 */
internal data class RefreshFeeMempoolHintAction(
    private val scope: CoroutineScope,
    private val isFeeMempoolRefreshing: MutableState<Boolean>,
    private val feeMempoolStatus: MutableState<String>,
    private val feeMempoolSize: MutableState<Long?>,
    private val feeMempoolUpdatedAtMillis: MutableState<Long?>,
    private val diagnosticLogRepository: DiagnosticLogRepository?
) : () -> Unit {
    override fun invoke() {
        refreshFeeMempoolHint(
            scope = scope,
            isFeeMempoolRefreshing = isFeeMempoolRefreshing,
            feeMempoolStatus = feeMempoolStatus,
            feeMempoolSize = feeMempoolSize,
            feeMempoolUpdatedAtMillis = feeMempoolUpdatedAtMillis,
            diagnosticLogRepository = diagnosticLogRepository
        )
    }
}
