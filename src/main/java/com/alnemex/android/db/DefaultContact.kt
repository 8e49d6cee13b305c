/*
 * Plain value pairing a contact address with the name shown for it.
 */
package com.alnemex.android.db

data class DefaultContact(
    val address: String,
    val displayName: String,
)
