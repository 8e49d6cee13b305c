/*
 * Returns a copy of a backup snapshot with each list sorted by fixed keys, so snapshots holding
 * the same rows in any order end up with identical lists.
 */
package com.alnemex.android.wallet.identity

/**
 * The sorts are stable, so contacts sharing a stableContactId keep their input order. Delivery
 * checkpoints sort by contact, then sequence, then packet id.
 */
internal fun WalletIdentityBackupSnapshot.normalized(): WalletIdentityBackupSnapshot = copy(
    contacts = contacts.sortedBy(WalletIdentityContactEntity::stableContactId),
    history = history.sortedWith(
        compareBy(WalletIdentityHistoryEntity::stableContactId, WalletIdentityHistoryEntity::identityAddress),
    ),
    chatBindings = chatBindings.sortedWith(
        compareBy(WalletIdentityChatBindingEntity::stableContactId, WalletIdentityChatBindingEntity::peerAddress),
    ),
    deliveryCheckpoints = deliveryCheckpoints.sortedWith(
        compareBy(WalletIdentityDeliveryEntity::stableContactId, WalletIdentityDeliveryEntity::sequence, WalletIdentityDeliveryEntity::deliveryPacketId),
    ),
    owners = owners.sortedWith(
        compareBy(WalletIdentityBackupOwnerEntity::walletRootId, WalletIdentityBackupOwnerEntity::stableContactId),
    ),
)
