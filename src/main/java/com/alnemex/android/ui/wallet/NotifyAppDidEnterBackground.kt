/*
 * Tells the controller the app went to the background, suspending the caller until that call
 * finishes on the IO dispatcher.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyAppDidEnterBackground(controller: WalletV2PaymentExportController) {
    withContext(Dispatchers.IO) { controller.appDidEnterBackground() }
}
