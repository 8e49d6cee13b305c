/*
 * Turns a function of each item into the index-based key lambda that lazy list items expects.
 */
package com.alnemex.android.ui.wallet

internal class WalletV2PaymentExportItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
