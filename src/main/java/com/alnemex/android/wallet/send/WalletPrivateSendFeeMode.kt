/*
 * Names the two fee modes, each paired with a lowercase string value.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendFeeMode(val persistedValue: String) {
  Legacy("legacy"),
  Toccata("toccata"),
}
