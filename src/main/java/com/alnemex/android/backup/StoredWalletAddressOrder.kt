/*
 * Orders stored wallets by address, ignoring surrounding whitespace and letter case.
 */
package com.alnemex.android.backup

import com.alnemex.android.data.StoredWallet

import java.util.Locale

/**
 * With Locale.US, " 0xAB" and "0xab" both reduce to "0xab" and compare equal.
 */
internal val storedWalletAddressOrder =
    compareBy<StoredWallet> { it.address.trim().lowercase(Locale.US) }
