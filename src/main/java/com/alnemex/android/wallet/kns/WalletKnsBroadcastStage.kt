/*
 * Names the two broadcast steps, commit and reveal, that a failure can refer to.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsBroadcastStage {
    Commit,
    Reveal,
}
