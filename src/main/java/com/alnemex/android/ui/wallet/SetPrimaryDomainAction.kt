/*
 * Sets one domain as the KNS primary domain and reports the steps through Compose state. The code
 * sets busy and shows a progress status, and the status then ends as either a success text or a
 * localized error. A KNS refresh is requested only on success.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.KnsProfileManagementService
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

internal suspend fun setPrimaryDomainAction(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    profileService: KnsProfileManagementService,
    domainName: String,
    wallet: WalletSummary,
    normalizedAddress: String,
    scope: CoroutineScope,
    context: Context,
    refreshKnsNonce: MutableState<Int>
) {
    busy.value = true
    status.value = alnemexText("Primary-Domain wird gesetzt...")
    // runCatching sends any thrown failure to onFailure, so the exception never leaves this
    // function.
    runCatching { profileService.setPrimaryDomain(domainName) }
        .onSuccess {
            status.value = alnemexText("Primary-Domain gesetzt.")
            requestKnsRefresh(wallet, normalizedAddress, scope, context, refreshKnsNonce)
        }
        .onFailure { status.value = it.localizedUiError("Primary-Domain konnte nicht gesetzt werden.") }
    // This line runs after either branch, so busy is cleared on failure as well.
    busy.value = false
}
