/*
 * Writes KNS profile field changes one at a time, in list order, and reports progress for each
 * field. The first failure stops the loop, shows the error and clears busy, with no refresh. When
 * every field succeeds, the code shows a count and requests a KNS refresh.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.profile.KnsProfileManagementService
import com.alnemex.android.wallet.WalletSummary

import kotlinx.coroutines.CoroutineScope

internal suspend fun writeProfileFieldsAction(
    changes: List<Pair<KnsProfileFieldKey, String>>,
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
    var written = 0
    changes.forEachIndexed { index, (key, value) ->
        status.value = alnemexText("Schreibe %s (%d/%d)...", key.displayName, index + 1, changes.size)
        // The return inside onFailure leaves the whole function, because both fold and
        // forEachIndexed are inline.
        val outcome = runCatching { profileService.submitProfileField(domainName, key, value) }
        outcome.fold(
            onSuccess = { written++ },
            onFailure = { err ->
                // Stop at the first field that could not be written.
                status.value = err.message ?: alnemexText("%s konnte nicht geschrieben werden.", key.displayName)
                busy.value = false
                return
            }
        )
    }
    // Here written always equals changes.size. An empty list shows 0 and still triggers a refresh.
    status.value = alnemexText("%d KNS-Feld(er) gespeichert.", written)
    requestKnsRefresh(wallet, normalizedAddress, scope, context, refreshKnsNonce)
    busy.value = false
}
