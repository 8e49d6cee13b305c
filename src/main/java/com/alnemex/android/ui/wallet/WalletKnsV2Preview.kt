/*
 * Calling the preview session always throws an IllegalStateException here.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.kns.WalletKnsV2Session

internal fun walletKnsV2PreviewSession(): WalletKnsV2Session = error("Wallet V2 KNS preview is unavailable in release builds")
