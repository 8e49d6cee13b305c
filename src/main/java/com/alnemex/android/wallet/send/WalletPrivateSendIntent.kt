/*
 * Kinds of private send, each paired with a fixed lowercase string value.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendIntent(val persistedValue: String) {
    Payment("payment"),
    Sweep("sweep"),
}
