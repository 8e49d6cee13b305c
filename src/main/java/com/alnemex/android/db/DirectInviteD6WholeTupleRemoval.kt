/*
 * Carries three row counts, for contacts, conversations and snapshots, together as one value.
 */
package com.alnemex.android.db

data class DirectInviteD6WholeTupleRemoval(
    val contactRows: Int,
    val conversationRows: Int,
    val snapshotRows: Int,
)
