/*
 * Carries the source bytes and descriptor fields for one media preparation; it performs no
 * validation itself.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaPreparationRequest(
    val sourceBytes: ByteArray,
    val kind: WalletKnsMediaKind,
    val assetId: String,
    val requestId: String,
    val nonce: String,
    val replacesMediaSha256: String?,
    val createdAtMillis: Long,
    val expiresAtMillis: Long
)
