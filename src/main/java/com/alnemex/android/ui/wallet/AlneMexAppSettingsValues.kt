/*
 * Holds the settings screen's Compose state for language, node connection and fee policy, each
 * loaded from its store once when the object is built. The save methods write to the store and set
 * the state in one step, so the UI and the stored value stay the same. The mempool fields start
 * empty and are handed to RefreshFeeMempoolHintAction, which fills them.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.AlneMexAppLanguageStore
import com.alnemex.android.wallet.KaspaFeePolicySettings
import com.alnemex.android.wallet.KaspaFeePolicySettingsStore
import com.alnemex.android.wallet.KaspaNodeClientSettings
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * The root's settings values for Home: app language, node connection and fee policy from their
 * stores (a change is saved at once), and the mempool hint that RefreshFeeMempoolHintAction fills.
 */
internal class AlneMexSettingsValues(
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
) {
    private val nodeStore = KaspaNodeSettingsStore(context)
    private val feeStore = KaspaFeePolicySettingsStore(context)
    val appLanguage: MutableState<AlneMexAppLanguage> = mutableStateOf(AlneMexAppLanguageStore(context).load())
    /**
     * The change handler receives the same appLanguage state object that the screen reads.
     */
    val onAppLanguageChange = AppLanguageChangeHandler(AlneMexAppLanguageStore(context), context, appLanguage)
    val node: MutableState<KaspaNodeClientSettings> = mutableStateOf(nodeStore.load())
    val feePolicySettings: MutableState<KaspaFeePolicySettings> = mutableStateOf(feeStore.load())
    /**
     * A null size and timestamp mean that no mempool refresh has finished yet.
     */
    val feeMempoolSize = mutableStateOf<Long?>(null)
    val feeMempoolUpdatedAtMillis = mutableStateOf<Long?>(null)
    val feeMempoolStatus = mutableStateOf("")
    val isFeeMempoolRefreshing = mutableStateOf(false)
    val onRefreshFeeMempool = RefreshFeeMempoolHintAction(
        scope, isFeeMempoolRefreshing, feeMempoolStatus, feeMempoolSize, feeMempoolUpdatedAtMillis, diagnosticLogRepository,
    )

    fun saveNode(settings: KaspaNodeClientSettings) {
        // The normalized form is what gets both saved and shown; the raw input is never kept.
        node.value = settings.normalized.also(nodeStore::save)
    }

    fun saveFeePolicy(settings: KaspaFeePolicySettings) {
        // Fee policy is stored and shown exactly as given, with no normalization step.
        feePolicySettings.value = settings.also(feeStore::save)
    }
}
