/*
 * Runs one KNS domain order for the name in the draft and mirrors its progress into Compose state:
 * a busy flag, a status line and toasts. The busy flag is set before the call and cleared at the
 * end. On cancellation it is cleared just before the exception is rethrown. After a successful
 * order, a refresh is requested through the shared nonce state.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.KnsDomainInscribeService
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun inscribeKnsDomain(
    isKnsInscribeBusy: MutableState<Boolean>,
    knsDomainStatus: MutableState<String>,
    knsInscribeService: KnsDomainInscribeService,
    knsDomainDraft: MutableState<String>,
    context: Context,
    wallet: WalletSummary,
    address: String,
    scope: CoroutineScope,
    knsRefreshNonce: MutableState<Int>,
) {
    isKnsInscribeBusy.value = true
    knsDomainStatus.value = alnemexText("KNS-Bestellung laeuft...")
    // runCatching also catches CancellationException, which is why onFailure has to check for it.
    runCatching {
        knsInscribeService.inscribeDomain(knsDomainDraft.value)
    }.onSuccess { result ->
        knsDomainStatus.value = if (result.verified) {
            alnemexText("%s wurde bestellt und verifiziert.", result.domain)
        } else {
            alnemexText("%s wurde gesendet, Verifizierung steht noch aus.", result.domain)
        }
        requestKnsRefresh(wallet, address, scope, context, knsRefreshNonce)
        Toast.makeText(context, alnemexText("KNS gesendet"), Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        if (error is CancellationException) {
            isKnsInscribeBusy.value = false
            throw error
        }
        knsDomainStatus.value = error.localizedUiError("KNS-Bestellung fehlgeschlagen.")
        Toast.makeText(context, knsDomainStatus.value, Toast.LENGTH_LONG).show()
    }
    isKnsInscribeBusy.value = false
}
