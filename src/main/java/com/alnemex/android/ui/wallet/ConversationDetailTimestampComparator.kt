/*
 * Orders keys by creation timestamp; a key missing from the map counts as Long.MAX_VALUE and sorts
 * after every mapped key.
 */
package com.alnemex.android.ui.wallet

private class ConversationDetailTimestampComparator(
    private val entryCreatedAtByKey: Map<String, Long>
) : Comparator<String> {
    override fun compare(left: String, right: String): Int =
        compareValues(
            entryCreatedAtByKey[left] ?: Long.MAX_VALUE,
            entryCreatedAtByKey[right] ?: Long.MAX_VALUE
        )
}
