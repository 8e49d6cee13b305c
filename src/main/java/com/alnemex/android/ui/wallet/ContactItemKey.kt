/*
 * Turns a list index into an item key by calling key with that index and its contact.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity

private class ContactItemKey(
    private val key: (Int, ContactEntity) -> Any,
    private val items: List<ContactEntity>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any =
        key(p1, items[p1])
}
