package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ContactEntity

private class ContactItemContent(
    private val items: List<ContactEntity>,
    private val selectedContacts: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val contact = items[p2]
        // Addresses are compared ignoring case, so differently cased copies of one address count
        // as the same contact.
        val selected = selectedContactsOf(selectedContacts).any { it.equals(contact.address, ignoreCase = true) }
        ContactSelectRow(
            contact = contact,
            selected = selected,
            onToggle = {
                selectedContacts.value = if (selected) {
                    // This removes every entry that matches ignoring case, not only the first.
                    selectedContactsOf(selectedContacts).filterNot { it.equals(contact.address, ignoreCase = true) }
                } else {
                    // The address is added in the contact's own spelling.
                    selectedContactsOf(selectedContacts) + contact.address
                }
            },
        )
    }
}
