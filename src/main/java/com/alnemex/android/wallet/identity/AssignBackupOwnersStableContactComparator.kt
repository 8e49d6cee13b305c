/*
 * Orders backup owners by wallet root, then by stable contact id.
 */
package com.alnemex.android.wallet.identity

internal val backupOwnerOrder = backupOwnerWalletRootOrder
    .thenBy { it.stableContactId }
