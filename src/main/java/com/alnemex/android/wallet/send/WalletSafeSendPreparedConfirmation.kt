/*
 * Pairs a send intent with its confirmation presentation, as carried by Prepared.
 */
package com.alnemex.android.wallet.send

data class WalletSafeSendPreparedConfirmation(
    val intent: WalletSafeSendIntent,
    val presentation: WalletSafeSendConfirmationPresentation,
)
