/*
 * Names each wallet screen, from loading through onboarding, restore and growth steps to Home.
 */
package com.alnemex.android.ui.wallet

enum class WalletScreen {
    Loading,
    IdentityLoadFailed,
    GrowthWelcome,
    Onboarding,
    RestoreChoices,
    Import,
    RestoreBackup,
    Backup,
    GrowthIdentityReady,
    GrowthGift,
    GrowthPendingInvite,
    Home,
}
