/*
 * Connects the payment request composer's buttons to shared Compose state. Each action class is a
 * function object built over the same MutableState holders, so all of them see one draft, one
 * prepared-request cache, one busy flag and one error line. Submit prepares the request and then
 * shows the QR view, the QR action sends the request already cached, and the cancel-named action
 * prepares and sends in one step. The three button actions return at once while isWorking is set,
 * and they run their work in the given scope.
 */
package com.alnemex.android.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.PreparedPaymentRequestV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Edits the draft; a fresh edit clears the error and the QR status line. */
internal class WalletV2PaymentRequestDraftChangeAction(
    private val draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    private val preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
    private val errorSource: MutableState<String?>,
    private val qrStatusSource: MutableState<String>,
) : (WalletV2PaymentRequestComposerDraft) -> Unit {
    override fun invoke(value: WalletV2PaymentRequestComposerDraft) {
        // Only the draft changes here; whether the cached prepared request still fits the new
        // input is decided later, by reusableFor in the prepare step.
        draft.value = value
        errorSource.value = null
        qrStatusSource.value = ""
    }
}

/** Prepares the request for the draft (or reuses the cached one) and switches to the QR view. */
internal class WalletV2PaymentRequestSubmitAction(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    private val errorSource: MutableState<String?>,
    private val actions: WalletV2PaymentRequestChatActions,
    private val preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
    private val showingQr: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignores taps while a prepare or send is running, so one tap cannot start a second
        // request.
        if (isWorking.value) return
        scope.launch {
            // A null result means the error line is already set (or there was no context), so the
            // QR view stays hidden.
            prepareWalletV2PaymentRequest(isWorking, draft, errorSource, actions, preparedState) ?: return@launch
            showingQr.value = true
        }
    }
}

/** Sends the request prepared for the QR view into the chat, then closes the dialog. */
internal class WalletV2PaymentRequestQrAction(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    private val errorSource: MutableState<String?>,
    private val actions: WalletV2PaymentRequestChatActions,
    private val onDismiss: () -> Unit,
    private val preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
) : () -> Unit {
    override fun invoke() {
        if (isWorking.value) return
        // With no cached request there is nothing to send, and the tap does nothing.
        val prepared = preparedState.value.prepared ?: return
        scope.launch { sendWalletV2PaymentRequest(prepared, isWorking, draft, errorSource, actions, onDismiss, preparedState) }
    }
}

/** Prepares the request from the composer and sends it into the chat without the QR view. */
internal class WalletV2PaymentRequestCancelAction(
    private val scope: CoroutineScope,
    private val isWorking: MutableState<Boolean>,
    private val draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    private val errorSource: MutableState<String?>,
    private val actions: WalletV2PaymentRequestChatActions,
    private val onDismiss: () -> Unit,
    private val preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
) : () -> Unit {
    override fun invoke() {
        if (isWorking.value) return
        scope.launch {
            // This sends only if preparing gave a request; a failed prepare leaves the dialog open
            // with its error.
            val prepared = prepareWalletV2PaymentRequest(isWorking, draft, errorSource, actions, preparedState) ?: return@launch
            sendWalletV2PaymentRequest(prepared, isWorking, draft, errorSource, actions, onDismiss, preparedState)
        }
    }
}

/**
 * Validates the draft and prepares its request, reusing the cached one while context and input
 * match and it stays valid; a failure lands in [errorSource] and gives null.
 */
private suspend fun prepareWalletV2PaymentRequest(
    isWorking: MutableState<Boolean>,
    draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    errorSource: MutableState<String?>,
    actions: WalletV2PaymentRequestChatActions,
    preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
): PreparedPaymentRequestV2? {
    // InvalidAmount gets its own message; every other validation error shows the memo message.
    val input = when (val validation = draft.value.validate()) {
        is WalletV2PaymentRequestComposerValidation.Invalid -> {
            errorSource.value = alnemexText(
                if (validation.error == WalletV2PaymentRequestComposerError.InvalidAmount) {
                    WalletV2PaymentRequestText.InvalidAmount
                } else {
                    WalletV2PaymentRequestText.InvalidMemo
                }
            )
            return null
        }
        is WalletV2PaymentRequestComposerValidation.Valid -> validation.input
    }
    // A missing context gives null without setting an error text.
    val context = actions.context ?: return null
    // The current time is passed in so the cache can decline an aged request. A reusable hit
    // returns before isWorking is touched, so no spinner flashes.
    preparedState.value.reusableFor(input, context, System.currentTimeMillis())?.let { return it }
    // isWorking is set only around a real prepare call; finally resets it on every path, including
    // an exception.
    isWorking.value = true
    errorSource.value = null
    return try {
        val prepared = actions.prepare(input)
        // A null from prepare counts as a failure and leaves the cache as it was.
        if (prepared == null) {
            errorSource.value = alnemexText(WalletV2PaymentRequestText.CreationFailed)
        } else {
            // The cache is keyed by this input and context, which is what reusableFor later
            // compares against.
            preparedState.value = preparedState.value.store(input, context, prepared)
        }
        prepared
    } catch (error: Exception) {
        errorSource.value = alnemexText(WalletV2PaymentRequestText.CreationFailed)
        null
    } finally {
        isWorking.value = false
    }
}

/**
 * On success, the draft resets to its defaults and the cache is invalidated, so the next submit
 * prepares anew. isWorking is cleared before onDismiss. On failure, the draft and cache are kept,
 * so a retry can reuse the same prepared request.
 */
private suspend fun sendWalletV2PaymentRequest(
    prepared: PreparedPaymentRequestV2,
    isWorking: MutableState<Boolean>,
    draft: MutableState<WalletV2PaymentRequestComposerDraft>,
    errorSource: MutableState<String?>,
    actions: WalletV2PaymentRequestChatActions,
    onDismiss: () -> Unit,
    preparedState: MutableState<WalletV2PaymentRequestPreparedState>,
) {
    isWorking.value = true
    errorSource.value = null
    try {
        actions.sendPrepared(prepared)
        draft.value = WalletV2PaymentRequestComposerDraft()
        preparedState.value = preparedState.value.invalidate()
        isWorking.value = false
        onDismiss()
    } catch (error: Exception) {
        errorSource.value = alnemexText(WalletV2PaymentRequestText.SendFailed)
        isWorking.value = false
    }
}

internal fun Context.copyWalletV2PaymentText(label: String, text: String) {
    // If there is no clipboard service, nothing is copied and no error is raised.
    getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

internal fun Context.shareWalletV2PaymentText(text: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The chooser has no title. NEW_TASK lets a non-Activity context start it, and runCatching
    // drops any failure to launch.
    runCatching { startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
