/*
 * Renders the payment-request dialog body in one of two modes chosen by showingQr: a QR view of an
 * already prepared request, or the draft composer. The caller passes in every piece of state as a
 * MutableState holder. The action objects built here therefore read and write the same draft,
 * error, working flag, prepared request and QR status that this composable displays.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WalletV2PaymentRequestComposerDialogBody(
    showingQr: MutableState<Boolean>,
    onDismiss: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    actions: WalletV2PaymentRequestChatActions,
    preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
    isWorking: MutableState<Boolean>,
    qrStatusSource: MutableState<String>,
    draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    errorSource: MutableState<String?>
) {
    if (showingQr.value) {
        // QR mode needs a prepared request; if preparedState holds none, the body renders nothing
        // rather than falling back to the composer.
        val prepared = preparedState.value.prepared ?: return
        WalletV2PaymentRequestQrContent(
            prepared = prepared,
            isWorking = isWorking.value,
            qrStatus = qrStatusSource.value,
            // Leaving the QR view is blocked while a request is still being processed
            onDismissRequest = remember(showingQr) { { if (!isWorking.value) showingQr.value = false } },
            onClose = onDismiss,
            onCopyLink = remember(context, prepared) {
                {
                    // Copy confirmations overwrite qrStatusSource, which the QR content shows as
                    // qrStatus on the next recomposition.
                    context.copyWalletV2PaymentText(alnemexText("Zahlungsanfrage-QR"), prepared.qrLink)
                    qrStatusSource.value = "Anfrage-Link kopiert"
                }
            },
            onShare = remember(context, prepared) { { context.shareWalletV2PaymentText(prepared.qrLink) } },
            onCopyAddress = remember(context, prepared) {
                {
                    context.copyWalletV2PaymentText(alnemexText("Empfängeradresse"), prepared.request.recipientAddress)
                    qrStatusSource.value = "Adresse kopiert"
                }
            },
            onShareAddress = remember(context, prepared) { { context.shareWalletV2PaymentText(prepared.request.recipientAddress) } },
            onChat = remember(scope, actions, preparedState, onDismiss) {
                // The chat action gets the state holders themselves, not snapshots, so whatever it
                // changes later is seen here.
                WalletV2PaymentRequestQrAction(scope, isWorking, draft, errorSource, actions, onDismiss, preparedState)
            }
        )
    } else {
        // Reading the values here makes this branch recompose when the draft, working flag or
        // error change, and hands the content plain values.
        val currentDraft = draft.value
        val currentWorking = isWorking.value
        val currentError = errorSource.value
        // Keyed only on preparedState, because the other holders are passed by reference and keep
        // working after their values change.
        val onDraftChange = remember(preparedState) { WalletV2PaymentRequestDraftChangeAction(draft, preparedState, errorSource, qrStatusSource) }
        val onSend = remember(scope, actions, preparedState, showingQr) {
            // Of the composer actions, only the submit action is handed showingQr.
            WalletV2PaymentRequestSubmitAction(scope, isWorking, draft, errorSource, actions, preparedState, showingQr)
        }
        val onCopyRequest = remember(scope, actions, preparedState, onDismiss) {
            WalletV2PaymentRequestCancelAction(scope, isWorking, draft, errorSource, actions, onDismiss, preparedState)
        }
        // The arguments are positional: draft, working, error, then the change, dismiss, send and
        // copy-request callbacks.
        WalletV2PaymentRequestComposerContent(currentDraft, currentWorking, currentError, onDraftChange, onDismiss, onSend, onCopyRequest)
    }
}
