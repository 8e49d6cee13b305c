/*
 * Fixes which profile fields may be edited: every KnsProfileFieldKey entry except AvatarUrl and
 * BannerUrl.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey

internal object WalletKnsV2ProfilePolicy {
    val editableFields: List<KnsProfileFieldKey> =
        KnsProfileFieldKey.entries.filter {
            it != KnsProfileFieldKey.AvatarUrl && it != KnsProfileFieldKey.BannerUrl
        }
}
