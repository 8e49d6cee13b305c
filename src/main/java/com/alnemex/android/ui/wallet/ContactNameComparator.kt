/*
 * Orders contacts by display name, falling back to alias and then address, compared
 * case-insensitively after lowercasing.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity

internal class ContactNameComparator : Comparator<ContactEntity> {
    override fun compare(a: ContactEntity, b: ContactEntity): Int =
        compareValues(
            (a.displayName ?: a.alias ?: a.address).lowercase(),
            (b.displayName ?: b.alias ?: b.address).lowercase(),
        )
}
