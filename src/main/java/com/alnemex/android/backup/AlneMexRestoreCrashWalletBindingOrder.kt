/*
 * Orders crash wallet bindings in ascending order of their walletRootId value.
 */
package com.alnemex.android.backup

internal val alneMexRestoreCrashWalletBindingOrder =
    compareBy<AlneMexRestoreCrashWalletBinding> { it.walletRootId }
