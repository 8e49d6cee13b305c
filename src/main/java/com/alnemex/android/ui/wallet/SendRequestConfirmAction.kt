/*
 * Declares a sendRequest with the same parameters as the one in SendRequestAction.kt. Private
 * top-level scope keeps each one visible only in its own file, so the two don't clash. Its body is
 * empty.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private fun sendRequest(
    scope: CoroutineScope,
    isWorkingState: MutableState<Boolean>,
    draftState: MutableState<WalletV2PaymentRequestComposerDraft>,
    errorSourceState: MutableState<String>,
    actions: WalletV2PaymentRequestChatActions,
    onDismiss: () -> Unit,
    preparedStateState: MutableState<WalletV2PaymentRequestPreparedState>
) {
}
