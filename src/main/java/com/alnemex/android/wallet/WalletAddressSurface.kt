/*
 * Lists the surfaces that ask for an address, each with a wire string and the context it targets,
 * which WalletAddressRouter uses as the default requested context.
 */
package com.alnemex.android.wallet

enum class WalletAddressSurface(val wireValue: String, val targetContext: WalletAddressContext) {
    Chat("chat", WalletAddressContext.Identity),
    Gift("gift", WalletAddressContext.PaymentReceive),
    PointOfSale("pos", WalletAddressContext.PaymentReceive),
    Pulse("pulse", WalletAddressContext.Identity),
    Kns("kns", WalletAddressContext.Identity),
    Push("push", WalletAddressContext.Identity),
    Groups("groups", WalletAddressContext.Legacy),
    Profile("profile", WalletAddressContext.Identity)
}
