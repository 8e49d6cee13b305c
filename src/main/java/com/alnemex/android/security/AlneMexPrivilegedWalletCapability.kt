/*
 * Names the privileged capabilities that a wallet address can be granted.
 */
package com.alnemex.android.security

internal enum class AlneMexPrivilegedWalletCapability {
    Translation,
    WalletV2ExperimentalActivation,
}
