/*
 * Records one media upload attempt: journal status, descriptor and hashes, size, owner route,
 * identity sequence, provider ids and authorization expiry. As a plain class it compares by
 * identity, and its toString prints only fixed redacted text, never field values.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

class WalletKnsMediaUploadAttempt(
    val status: WalletKnsMediaUploadJournalStatus,
    val descriptor: WalletKnsMediaDescriptor,
    val descriptorSha256: String,
    val requestId: String,
    val mediaSha256: String,
    val width: Int,
    val height: Int,
    val byteCount: Int,
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val providerIdempotencyId: String,
    val providerOrigin: String,
    val authorizationId: String,
    val authorizationExpiresAtMillis: Long,
) {
    override fun toString(): String = "WalletKnsMediaUploadAttempt(handle=[redacted], payload=[redacted])"
}
