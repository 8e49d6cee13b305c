/*
 * Bounds a map from direct-chat read authority keys to local authority tokens so it cannot grow
 * without limit.
 */
package com.alnemex.android.db

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

// Access-ordered LRU map that keeps at most 512 entries.
internal class ExpectedReadAuthorityByMessageMap :
    LinkedHashMap<DirectChatReadAuthorityKey, DirectChatLocalAuthorityToken>(16, 0.75f, true) {
    /**
     * After each insert, the least recently read or written entry is dropped once the size reaches
     * 513.
     */
    override fun removeEldestEntry(
        eldest: Map.Entry<DirectChatReadAuthorityKey, DirectChatLocalAuthorityToken>?
    ): Boolean =
        size > 512
}
