/*
 * Possible local spend states, each paired with a fixed lowercase string value.
 */
package com.alnemex.android.wallet.send

enum class WalletPrivateSendLocalSpendStatus(val persistedValue: String) {
    Available("available"),
    Reserved("reserved"),
    Locked("locked"),
    Spent("spent"),
    Reorged("reorged"),
    Unknown("unknown"),
}
