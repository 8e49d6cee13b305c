/*
 * Ten phases of a KNS operation, from Idle to Succeeded or Failed.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsV2Phase {
    Idle,
    Loading,
    Ready,
    Preparing,
    Consent,
    Authenticating,
    Submitting,
    Recovering,
    Succeeded,
    Failed,
}
