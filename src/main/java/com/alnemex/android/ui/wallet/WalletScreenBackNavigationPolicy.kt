/*
 * Reports per wallet screen whether it owns parent navigation: Import, RestoreChoices,
 * RestoreBackup and Backup always do, Onboarding only when activeFirstRun is true, and every other
 * screen never does.
 */
package com.alnemex.android.ui.wallet

internal object WalletScreenBackNavigationPolicy {
    fun ownsParentNavigation(
        screen: WalletScreen,
        activeFirstRun: Boolean
    ): Boolean = when (screen) {
        WalletScreen.Import,
        WalletScreen.RestoreChoices,
        WalletScreen.RestoreBackup,
        WalletScreen.Backup -> true
        WalletScreen.Onboarding -> activeFirstRun
        WalletScreen.Loading,
        WalletScreen.IdentityLoadFailed,
        WalletScreen.GrowthWelcome,
        WalletScreen.GrowthIdentityReady,
        WalletScreen.GrowthGift,
        WalletScreen.GrowthPendingInvite,
        WalletScreen.Home -> false
    }
}
