/*
 * Predicate that accepts any non-empty id, including whitespace-only ones.
 */
package com.alnemex.android.fast

internal object UnreadInboundIdNotEmpty : (String) -> Boolean {
    override fun invoke(id: String): Boolean = id.isNotEmpty()
}
