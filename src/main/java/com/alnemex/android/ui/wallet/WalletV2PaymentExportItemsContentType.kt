/*
 * Turns a function of each item into the index-based content-type lambda that lazy list items
 * expects.
 */
package com.alnemex.android.ui.wallet

internal class WalletV2PaymentExportItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
