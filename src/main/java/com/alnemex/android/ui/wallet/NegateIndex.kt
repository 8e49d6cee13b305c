/*
 * Returns the negated int, so 3 becomes -3.
 */
package com.alnemex.android.ui.wallet

private data object NegateIndex : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
