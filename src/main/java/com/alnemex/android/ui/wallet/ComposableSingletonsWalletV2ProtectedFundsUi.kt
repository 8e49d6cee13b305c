/*
 * Holds a reusable composable lambda that renders WalletV2ProtectedFundsUi without arguments.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable

internal val protectedFundsLambda1: @Composable () -> Unit = {
    WalletV2ProtectedFundsUi()
}
