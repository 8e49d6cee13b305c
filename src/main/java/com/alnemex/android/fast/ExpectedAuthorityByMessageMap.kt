package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

// Access-ordered map that drops its least recently used entry beyond 512 entries.
internal class ExpectedAuthorityByMessageMap : LinkedHashMap<String, DirectChatLocalAuthorityToken>(
    16,
    0.75f,
    true,
) {
    /**
     * With access order on, lookups refresh an entry, so recently read messages survive eviction.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, DirectChatLocalAuthorityToken>?,
    ): Boolean = size > 512
}
