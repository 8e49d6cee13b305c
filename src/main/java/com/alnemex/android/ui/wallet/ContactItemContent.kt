/*
 * Renders one selectable contact row for a lazy list. The item lambda looks up the contact by
 * index and checks whether its address is in a shared list of selected addresses. It then passes
 * ContactSelectRow a toggle that rewrites that list. The selection lives in a MutableState owned
 * by the caller, so each write recomposes every row that reads it. In ContactSelectRow, clicking
 * the whole row and ticking the checkbox both run the same toggle.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.db.ContactEntity

private class ContactItemContent(
    private val items: List<ContactEntity>,
    private val selectedContacts: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 is the item index, so an index outside items throws rather than drawing a row.
        val contact = items[p2]
        // Addresses match ignoring case, so a stored "0xAB" marks a contact whose address is
        // "0xab" as selected.
        val selected = selectedContactsOf(selectedContacts).any { it.equals(contact.address, ignoreCase = true) }
        ContactSelectRow(
            contact = contact,
            selected = selected,
            onToggle = {
                selectedContacts.value = if (selected) {
                    // Every entry that matches ignoring case is removed, so copies of the address
                    // that differ only in case all go at once.
                    selectedContactsOf(selectedContacts).filterNot { it.equals(contact.address, ignoreCase = true) }
                } else {
                    // The contact's own spelling is appended; this branch runs only when no entry
                    // matched.
                    selectedContactsOf(selectedContacts) + contact.address
                }
            },
        )
    }
}

private fun selectedContactsOf(selectedContacts: MutableState<List<String>>): List<String> = selectedContacts.value

@Composable
private fun ContactSelectRow(contact: ContactEntity, selected: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = { onToggle() })
        Column(Modifier.weight(1f)) {
            // The title falls back from alias to displayName to the raw address.
            Text(contact.alias ?: contact.displayName ?: contact.address, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(contact.address, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
