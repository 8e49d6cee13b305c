/*
 * Ed25519 outcomes, each mapped by verify to acceptance or a rejection reason.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetEd25519Result {
    Valid,
    InvalidPublicKey,
    InvalidSignature
}
