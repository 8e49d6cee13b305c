/*
 * Reports how many placeholder conversations and contacts a cleanup removed; changed means either
 * count is positive.
 */
package com.alnemex.android.push

data class AlneMexPushPlaceholderCleanupResult(
    val conversationsRemoved: Int,
    val contactsRemoved: Int,
) {
    val changed: Boolean
        get() = conversationsRemoved > 0 || contactsRemoved > 0
}
