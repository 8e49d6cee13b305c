package com.alnemex.android.wallet.communication

/** Which communication key a mirrored receive route belongs to: the current one or one in grace. */
enum class WalletReceiveRouteMirrorSource(val wireValue: String) {
    Current("current"),
    Grace("grace");

    companion object {
        fun fromWireValue(value: String): WalletReceiveRouteMirrorSource? =
            entries.firstOrNull { it.wireValue == value }
    }
}
