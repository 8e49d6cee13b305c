/*
 * Orders strings by the primary comparator and breaks ties with natural string order, so
 * equal-primary keys get a fixed order.
 */
package com.alnemex.android.ui.wallet

private class ConversationDetailThenByComparator(
    private val primary: Comparator<String>
) : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        val primaryComparison = primary.compare(left, right)
        return if (primaryComparison != 0) primaryComparison else compareValues(left, right)
    }
}
