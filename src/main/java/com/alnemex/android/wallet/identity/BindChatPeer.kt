/*
 * Binds a contact to a chat peer address, returning a matching existing binding and rejecting
 * conflicting ones.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.bindChatPeer(
    stableContactId: String,
    peerAddress: String,
    boundAtMillis: Long,
): WalletIdentityChatBinding {
    // An existing binding that can't be read back falls through to a fresh bind.
    dao.chatBinding(stableContactId)?.let { existing -> storedChatBinding(existing) }?.let { stored ->
        if (stored.peerAddress != peerAddress) {
            // The same contact already bound to another address is a conflict; the same address
            // returns the stored binding and ignores the new boundAtMillis.
            throw failure(WalletIdentityStorageFailure.StorageConflict)
        }
        return stored
    }
    dao.contact(stableContactId)?.let { contact -> stored(contact) }
        ?: throw failure(WalletIdentityStorageFailure.StorageConflict)
    // The address must resolve to exactly this contact, not zero contacts or several.
    if (knownContactIds(peerAddress) != setOf(stableContactId)) {
        throw failure(WalletIdentityStorageFailure.StorageConflict)
    }
    if (dao.chatBindingForPeerAddress(peerAddress) != null) {
        throw failure(WalletIdentityStorageFailure.StorageConflict)
    }
    val binding = WalletIdentityChatBinding(
        stableContactId,
        peerAddress,
        boundAtMillis,
    )
    dao.insertChatBinding(binding.toEntity())
    // The row is read back and must equal what was written; otherwise the call fails as
    // InvalidState.
    return dao.chatBinding(stableContactId)?.let { storedChatBinding(it) }?.takeIf { it == binding }
        ?: throw failure(WalletIdentityStorageFailure.InvalidState)
}
