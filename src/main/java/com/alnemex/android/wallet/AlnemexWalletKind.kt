package com.alnemex.android.wallet

/**
 * Where a wallet's key lives: in this app (software) or on an external hardware wallet.
 */
enum class AlnemexWalletKind {
    SOFTWARE,
    HARDWARE,
}
