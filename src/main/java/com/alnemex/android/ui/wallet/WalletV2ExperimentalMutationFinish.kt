/*
 * Ends a wallet mutation by clearing the busy flag and showing the given message as status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

internal fun finishMutation(
    message: String,
    isBusy: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
) {
    isBusy.value = false
    statusMessage.value = message
}
