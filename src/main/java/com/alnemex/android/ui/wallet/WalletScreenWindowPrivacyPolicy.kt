/*
 * Marks which wallet screens need window privacy protection: only Import, RestoreBackup and
 * Backup. The exhaustive when has no else, so any new screen forces an explicit choice.
 */
package com.alnemex.android.ui.wallet

internal object WalletScreenWindowPrivacyPolicy {
    fun requiresProtection(screen: WalletScreen): Boolean = when (screen) {
        WalletScreen.Import,
        WalletScreen.RestoreBackup,
        WalletScreen.Backup -> true
        WalletScreen.Loading,
        WalletScreen.IdentityLoadFailed,
        WalletScreen.GrowthWelcome,
        WalletScreen.Onboarding,
        WalletScreen.RestoreChoices,
        WalletScreen.GrowthIdentityReady,
        WalletScreen.GrowthGift,
        WalletScreen.GrowthPendingInvite,
        WalletScreen.Home -> false
    }
}
