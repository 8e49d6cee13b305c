/*
 * Key that equals another only for the very same base object instance and an equal generation; the
 * hash uses identity to stay consistent with that.
 */
package com.alnemex.android.ui.wallet

internal class DirectChatMediaReplacementRememberKey(
    private val baseAuthority: Any,
    private val generation: Long,
    private val onEqualityCheck: (() -> Unit)? = null
) {
    override fun equals(other: Any?): Boolean {
        // The callback fires on every comparison, even when the other object is not a key.
        onEqualityCheck?.invoke()
        if (other !is DirectChatMediaReplacementRememberKey) return false
        return baseAuthority === other.baseAuthority && generation == other.generation
    }

    override fun hashCode(): Int =
        System.identityHashCode(baseAuthority) * 31 + generation.hashCode()
}
