/*
 * Predicate object that accepts an address only when the string is non-empty.
 */
package com.alnemex.android.ui.wallet

private object RequestAvatarOwnersNotEmpty : (String) -> Boolean {
    override fun invoke(address: String): Boolean = address.isNotEmpty()
}
