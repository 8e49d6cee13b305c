/*
 * Applies a caller's mutation to one stored contact's state, saves it with the given time, and
 * returns it.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.transition(
    stableContactId: String,
    mutation: (WalletIdentityContactState) -> WalletIdentityContactState,
    updatedAtMillis: Long,
): WalletIdentityContactState {
    val entity = dao.contact(stableContactId) ?: throw failure(WalletIdentityStorageFailure.ContactNotFound)
    // A null from stored also fails as ContactNotFound.
    val contact = stored(entity) ?: throw failure(WalletIdentityStorageFailure.ContactNotFound)
    val state = mutation(contact.state)
    replaceState(contact, state, updatedAtMillis)
    return state
}
