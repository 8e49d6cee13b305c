/*
 * Resolves a launch token to a read-only preview mode, ignoring case and surrounding spaces; null
 * or blank gives Loaded, and unknown tokens give null.
 */
package com.alnemex.android.ui.wallet

internal enum class WalletV2ReadOnlyDebugPreviewMode(val wireValue: String) {
    Loaded("loaded"),
    Empty("empty"),
    Error("error"),
    ;

    companion object {
        fun resolve(rawValue: String?): WalletV2ReadOnlyDebugPreviewMode? {
            val mode = rawValue?.trim()?.lowercase().orEmpty()
            if (mode.isEmpty()) return Loaded
            return entries.firstOrNull { it.wireValue == mode }
        }
    }
}
