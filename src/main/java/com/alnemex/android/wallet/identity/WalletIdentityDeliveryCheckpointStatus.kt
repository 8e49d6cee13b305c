/*
 * Checkpoint lifecycle states, each paired with a lowercase string form.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityDeliveryCheckpointStatus(val wireValue: String) {
    Prepared("prepared"),
    Transported("transported"),
    Acknowledged("acknowledged"),
    Expired("expired")
}
