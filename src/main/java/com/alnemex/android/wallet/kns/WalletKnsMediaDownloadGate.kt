/*
 * A one-method check that says whether media downloads are allowed; disabled always answers false.
 */
package com.alnemex.android.wallet.kns

public fun interface WalletKnsMediaDownloadGate {
    public fun isDownloadEnabled(): Boolean

    public companion object {
        public val disabled: WalletKnsMediaDownloadGate =
            WalletKnsMediaDownloadGate { false }
    }
}
