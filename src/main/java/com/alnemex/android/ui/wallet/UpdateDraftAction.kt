/*
 * Installs a new payment-request draft and resets the state that came from the old one: the
 * prepared state, the error text and the QR status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

private fun updateDraft(
    draftState: MutableState<WalletV2PaymentRequestComposerDraft>,
    preparedStateState: MutableState<WalletV2PaymentRequestPreparedState>,
    errorSourceState: MutableState<String>,
    qrStatusSourceState: MutableState<String>,
    draft: WalletV2PaymentRequestComposerDraft
) {
    draftState.value = draft
    // The prepared state belonged to the previous draft, so it is replaced with a
    // default-constructed one.
    preparedStateState.value = WalletV2PaymentRequestPreparedState()
    // The error text and the QR status text are both cleared on every draft change.
    errorSourceState.value = ""
    qrStatusSourceState.value = ""
}
