/*
 * Sets per-kind limits that the downloader enforces on a ticket's byte count and pixel sides.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey

/** A media kind with its profile field and size limits. */
enum class WalletKnsMediaKind(
    val wireValue: String,
    val profileFieldKey: KnsProfileFieldKey,
    val maximumSidePixels: Int,
    val maximumByteCount: Int,
) {
    /**
     * Allows up to 1,048,576 bytes and 1024 pixels per side.
     */
    Avatar(
        wireValue = "avatar",
        profileFieldKey = KnsProfileFieldKey.AvatarUrl,
        maximumSidePixels = 1024,
        maximumByteCount = 1024 * 1024,
    ),
    /**
     * Allows up to 2,097,152 bytes and 1800 pixels per side.
     */
    Banner(
        wireValue = "banner",
        profileFieldKey = KnsProfileFieldKey.BannerUrl,
        maximumSidePixels = 1800,
        maximumByteCount = 2 * 1024 * 1024,
    ),
}
