/*
 * Pairs a media payload with the owner it was resolved against.
 */
package com.alnemex.android.wallet.kns

class WalletKnsPreparedMedia(
    val payload: WalletKnsMediaPayload,
    val resolvedOwner: WalletKnsResolvedOwner
)
