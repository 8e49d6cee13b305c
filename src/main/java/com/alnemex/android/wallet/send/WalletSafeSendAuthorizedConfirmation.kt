package com.alnemex.android.wallet.send

/** Pairs a safe-send intent with the authorization granted for it. */
public data class WalletSafeSendAuthorizedConfirmation(
    val intent: WalletSafeSendIntent,
    val authorization: WalletSafeSendAuthorization,
)
