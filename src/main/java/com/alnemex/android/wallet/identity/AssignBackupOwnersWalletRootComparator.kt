/*
 * Sorts backup owner entities ascending by walletRootId, the base of backupOwnerOrder.
 */
package com.alnemex.android.wallet.identity

internal val backupOwnerWalletRootOrder = compareBy<WalletIdentityBackupOwnerEntity> { it.walletRootId }
