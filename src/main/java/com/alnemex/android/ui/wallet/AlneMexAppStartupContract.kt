/*
 * Bundles the startup live wallet, a nullable failure attempt and a restart action.
 */
package com.alnemex.android.ui.wallet

internal class AlneMexAppStartupContract(
    val liveWallet: AlneMexStartupLiveWallet,
    val failureAttempt: Int?,
    val onRestart: () -> Unit
)
