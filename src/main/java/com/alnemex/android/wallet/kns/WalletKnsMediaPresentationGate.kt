/*
 * Feature switch; Disabled always answers false and is the coordinator's default gate.
 */
package com.alnemex.android.wallet.kns

fun interface WalletKnsMediaPresentationGate {
    fun isPresentationEnabled(): Boolean

    companion object {
        val Disabled: WalletKnsMediaPresentationGate =
            WalletKnsMediaPresentationGate { false }
    }
}
