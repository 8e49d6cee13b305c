/*
 * Turns an activation failure into a one-line diagnostic with the exception's simple class name
 * and, for guard lifecycle exceptions, the rejection name.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletGuardLifecycleException

internal object SavedWalletActivationDiagnostic {
    fun describe(failure: Throwable): String {
        // Anonymous classes have a blank simple name, hence the Throwable fallback.
        val type = failure.javaClass.simpleName.ifBlank { "Throwable" }
        val guard = (failure as? WalletGuardLifecycleException)
            ?.rejection
            ?.name
            ?: "none"
        return "saved_wallet_activation_failed failure=$type guard=$guard"
    }
}
