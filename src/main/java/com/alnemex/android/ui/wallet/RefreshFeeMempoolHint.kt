package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.KaspaFeePolicyRuntimeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the node for the mempool size shown in the fee settings. A fresh size also becomes the fee
 * policy's cached hint; a failure or timeout keeps the last size, shows a notice and is logged
 * when a diagnostic log is at hand. A refresh already running is not started twice.
 */
internal fun refreshFeeMempoolHint(
    scope: CoroutineScope,
    isFeeMempoolRefreshing: MutableState<Boolean>,
    feeMempoolStatus: MutableState<String>,
    feeMempoolSize: MutableState<Long?>,
    feeMempoolUpdatedAtMillis: MutableState<Long?>,
    diagnosticLogRepository: DiagnosticLogRepository?,
) {
    if (isFeeMempoolRefreshing.value) return
    isFeeMempoolRefreshing.value = true
    feeMempoolStatus.value = alnemexText("Mempool wird abgefragt...")
    scope.launch {
        val result = withContext(Dispatchers.IO) { fetchFeeMempoolSizeResult() }
        val size = result.getOrNull()
        if (size != null) {
            val now = System.currentTimeMillis()
            KaspaFeePolicyRuntimeSettings.updateMempoolSize(size, now)
            feeMempoolSize.value = size
            feeMempoolUpdatedAtMillis.value = now
            feeMempoolStatus.value = ""
        } else {
            feeMempoolStatus.value = alnemexText("Mempool ist nicht erreichbar.")
            diagnosticLogRepository?.let { repository ->
                runCatching {
                    repository.log(
                        level = "WARN",
                        category = "fees",
                        event = "mempool_refresh_failed",
                        details = result.exceptionOrNull()?.javaClass?.simpleName ?: "timeout",
                    )
                }
            }
        }
        isFeeMempoolRefreshing.value = false
    }
}
