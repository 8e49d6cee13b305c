/*
 * Records which protected templates are present; hasAny is true when either flag is set.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleProtectedTemplatePresence(
    val hasAllowlist: Boolean,
    val hasSavingsTimelock: Boolean,
) {
    val hasAny: Boolean
        get() = hasAllowlist || hasSavingsTimelock
}
