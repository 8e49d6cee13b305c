/*
 * Bundles a media descriptor with a provider idempotency id and a provider origin.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaUploadStageRequest(
    val descriptor: WalletKnsMediaDescriptor,
    val providerIdempotencyId: String,
    val providerOrigin: String,
)
