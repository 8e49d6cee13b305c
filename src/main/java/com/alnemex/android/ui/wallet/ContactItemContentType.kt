package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity

private class ContactItemContentType(
    private val items: List<ContactEntity>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Index is still checked against the list even though no content type is used.
        items[p1]
        // Null puts every contact row under the same default content type.
        return null
    }
}
