/*
 * Kinds of manifest creation failure, each with a wire string.
 */
package com.alnemex.android.wallet.communication

enum class WalletKasiaReceiveManifestFailure(val wireValue: String) {
    InvalidRoute("invalid_route"),
    InvalidGrace("invalid_grace"),
    ConflictingRoute("conflicting_route"),
}
