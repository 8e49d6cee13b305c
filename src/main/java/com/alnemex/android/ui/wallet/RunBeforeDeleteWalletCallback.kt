/*
 * Invokes the app's before-delete wallet callback and suspends until it returns.
 */
package com.alnemex.android.ui.wallet

internal suspend fun runBeforeDeleteWalletCallback(callbacks: AlneMexAppCallbacks) {
    callbacks.onBeforeDeleteWallet()
}
