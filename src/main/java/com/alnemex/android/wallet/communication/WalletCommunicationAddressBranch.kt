/*
 * Two address branches that share one account, each with its own chain number, role label and
 * identity-activation flag.
 */
package com.alnemex.android.wallet.communication

enum class WalletCommunicationAddressBranch(
    val chain: Int,
    val role: String,
    val activatesIdentity: Boolean,
) {
    Identity(0, "identity_receive", activatesIdentity = true),
    Change(1, "identity_change", activatesIdentity = false),
    ;

    val account: Int
        get() = IdentityAccount

    internal companion object {
        const val IdentityAccount: Int = 2
    }
}
