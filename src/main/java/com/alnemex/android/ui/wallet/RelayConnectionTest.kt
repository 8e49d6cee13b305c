/*
 * Checks a candidate relay data server off the main thread and, on success, saves it as the
 * enabled, verified configuration. The result goes into the caller's Compose state holders and the
 * runtime relay settings. A failure only sets the error flag and message, leaving stored settings
 * untouched. isTesting is cleared once the check returns.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.AlneMexRelayConfig
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.RelaySharedAccessGrantSettings
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testRelayConnection(
    candidate: RelayDataServerSettings,
    buildRelayConfig: AlneMexRelayConfig,
    isTesting: MutableState<Boolean>,
    store: RelayDataServerSettingsStore,
    savedSettings: MutableState<RelayDataServerSettings?>,
    selectedSharedGrant: MutableState<RelaySharedAccessGrantSettings?>,
    testFailed: MutableState<Boolean>,
    testMessage: MutableState<String?>,
) {
    // runCatching turns any exception from building the client or verifying into a failed Result,
    // which the failure branch then reports.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            AlneMexRelayMediaClient(candidate.toRelayConfig(buildRelayConfig.retentionDays)).verifyConnection()
        }
    }
    isTesting.value = false
    result.onSuccess { verified ->
        val verifiedAt = System.currentTimeMillis()
        // An already saved profile id wins over the candidate's, and shared contacts come only
        // from saved settings (empty if none), so re-verifying keeps both.
        val profileId = savedSettings.value?.profileId ?: candidate.profileId
        val sharedAddresses = savedSettings.value?.sharedContactAddresses.orEmpty()
        val savedSettingsValue = candidate.copy(
            enabled = true,
            verifiedAtMillis = verifiedAt,
            profileId = profileId,
            sharedContactAddresses = sharedAddresses,
        )
        store.save(savedSettingsValue)
        // Using the user's own server drops any selected shared grant in the store, the UI state
        // and the runtime settings alike.
        store.clearSelectedSharedGrant()
        savedSettings.value = savedSettingsValue
        selectedSharedGrant.value = null
        AlneMexRelayRuntimeSettings.updateUserDataServer(savedSettingsValue)
        AlneMexRelayRuntimeSettings.updateSelectedSharedGrant(null)
        testFailed.value = false
        // elapsedMs is narrowed to Int to match the %d placeholder.
        testMessage.value = alnemexText(
            "Verbindung erfolgreich: %s (%d ms). Datenserver ist aktiv.",
            verified.endpoint.displayHost,
            verified.elapsedMs.toInt(),
        )
    }.onFailure { error ->
        testFailed.value = true
        testMessage.value = localizedUiError(error, "Verbindungstest fehlgeschlagen.")
    }
}
