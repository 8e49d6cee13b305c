/*
 * Exposes a read-receipt count map as a function; unknown target ids yield null.
 */
package com.alnemex.android.ui.wallet

private class ReadReceiptCountLookup(
    private val groupReadReceiptCountsByTargetId: Map<String, Int>
) : (String) -> Int? {
    override fun invoke(targetId: String): Int? {
        return groupReadReceiptCountsByTargetId[targetId]
    }
}
