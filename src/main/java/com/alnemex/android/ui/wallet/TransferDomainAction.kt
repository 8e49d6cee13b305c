/*
 * Transfers a KNS domain to the drafted recipient. The domain name, id and recipient are read from
 * Compose state when the call runs. It shows a progress text and then either a success text or a
 * localized error. Busy is held true for the whole call, and a KNS refresh is requested only after
 * a successful transfer.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.KnsProfileManagementService
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

internal suspend fun transferDomainAction(
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    profileService: KnsProfileManagementService,
    domainName: MutableState<String>,
    domainId: MutableState<String>,
    recipientDraft: MutableState<String>,
    wallet: WalletSummary,
    normalizedAddress: String,
    scope: CoroutineScope,
    context: Context,
    refreshKnsNonce: MutableState<Int>
) {
    busy.value = true
    status.value = alnemexText("KNS-Transfer laeuft...")
    runCatching {
        profileService.transferDomain(
            domainName.value,
            domainId.value,
            recipientDraft.value
        )
    }
        .onSuccess {
            status.value = alnemexText("KNS-Domain transferiert.")
            // The draft is cleared only on success, so a failed transfer keeps the typed recipient
            // for another try.
            recipientDraft.value = ""
            requestKnsRefresh(wallet, normalizedAddress, scope, context, refreshKnsNonce)
        }
        .onFailure { status.value = it.localizedUiError("KNS-Transfer fehlgeschlagen.") }
    busy.value = false
}
