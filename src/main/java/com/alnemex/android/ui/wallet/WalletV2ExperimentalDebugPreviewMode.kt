/*
 * Two debug preview modes that can be parsed from raw text.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

/** Preview modes, selectable by their wire value. */
enum class WalletV2ExperimentalDebugPreviewMode(val wireValue: String) {
    Inactive("inactive"),
    Active("active");

    companion object {
        /**
         * Input is trimmed and lowercased with Locale.ROOT before it is matched against wire
         * values, so " Active " gives Active, while null or unknown text gives null.
         */
        fun resolve(rawValue: String?): WalletV2ExperimentalDebugPreviewMode? =
            entries.firstOrNull { it.wireValue == rawValue?.trim()?.lowercase(Locale.ROOT) }
    }
}
