/*
 * Carries one Int count per entity kind, from contacts through groups, as a single value.
 */
package com.alnemex.android.db

data class AlneMexWalletScopedClearResult(
    val contacts: Int,
    val conversations: Int,
    val contactRequests: Int,
    val messages: Int,
    val fastMessages: Int,
    val outboxMessages: Int,
    val groups: Int
)
