/*
 * Decides whether a peer may receive direct auxiliary traffic from the current wallet. The first
 * function trims and lowercases both addresses and rejects invalid or self routes. It then
 * requires the stored wallet to match the expected scope, captures current local direct-chat
 * authority, and requires a connected, undeleted contact. From these it builds an authority record
 * whose owner tag is derived from the wallet binding. The second function runs that derivation,
 * then asks the contact preferences store for an authenticated modern capability matching every
 * authority field at the given time.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.directAuxiliaryProbeAckExactOwnerTag
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Derive exact contact authority for a connected, undeleted contact of the
 * current wallet.
 *
 * The stored wallet address must match the supplied expected wallet scope;
 * otherwise no authority is returned.
 */
internal suspend fun directAuxiliaryConnectedContactAuthority(
    context: Context,
    logicalPeerAddress: String,
    expectedWalletScope: String,
): DirectAuxiliaryConnectedContactAuthority? {
    val appContext = context.applicationContext
    // Both addresses are trimmed and lowercased, so the comparisons below ignore case and
    // surrounding whitespace.
    val peer = logicalPeerAddress.trim().lowercase(Locale.ROOT)
    val expectedScope = expectedWalletScope.trim().lowercase(Locale.ROOT)
    // Both strings must decode as addresses, and they must differ, so a route from the wallet to
    // itself yields no authority.
    if (KaspaAddress.decode(peer) == null ||
        KaspaAddress.decode(expectedScope) == null ||
        peer == expectedScope
    ) {
        return null
    }

    val database = AlneMexDatabaseProvider.get(appContext)
    // A failure to load the wallet counts as having no wallet. CancellationException is rethrown
    // so that coroutine cancellation still propagates.
    val storedAddress = try {
        WalletRepository(appContext, database).loadStoredWallet()?.address
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    } ?: return null
    val walletAddress = storedAddress.trim().lowercase(Locale.ROOT)
    // The stored address is normalized the same way, so an address that differs only in case still
    // matches.
    if (walletAddress != expectedScope) return null

    val directAuthority = DirectChatLocalAuthorityRuntime.controller
        .captureCurrent(database, walletAddress)
        ?: return null
    // The contact is looked up by the normalized peer address.
    val contact = ContactRepository(database).getContact(peer)
        ?: return null
    // The contact must pass the connection policy and must also not be marked deleted in local
    // truth.
    if (
        !ContactConnectionEligibilityPolicy.isConnected(contact) ||
        AlneMexLocalTruthPolicy.isContactDeleted(database, peer)
    ) {
        return null
    }
    // The tag ties the authority to the wallet address, binding hash and revision. If no tag can
    // be derived, no authority is returned.
    val ownerTag = directAuxiliaryProbeAckExactOwnerTag(
        directAuthority.walletAddress,
        directAuthority.walletBindingHash,
        directAuthority.walletRevision,
    ) ?: return null
    return DirectAuxiliaryConnectedContactAuthority(
        peerAddress = peer,
        walletScope = walletAddress,
        exactOwnerTag = ownerTag,
        contactCreatedAtMillis = contact.createdAtMillis,
    )
}

/**
 * Pre-transport gate: the peer must have connected-contact authority and an
 * authenticated modern direct auxiliary capability at nowMillis.
 */
internal suspend fun directAuxiliaryContactAuthorityAllowed(
    context: Context,
    logicalPeerAddress: String,
    expectedWalletScope: String,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    val appContext = context.applicationContext
    val authority = directAuxiliaryConnectedContactAuthority(
        appContext,
        logicalPeerAddress,
        expectedWalletScope,
    ) ?: return false
    // The capability must match the peer, the scope, the owner tag and the contact's creation
    // time. nowMillis is passed to the store for its time check.
    return ContactChatPreferencesStore(appContext).hasAuthenticatedModernDirectAuxiliaryCapability(
        address = authority.peerAddress,
        expectedWalletScope = authority.walletScope,
        expectedOwnerAuthorityTag = authority.exactOwnerTag,
        expectedContactIncarnationCreatedAtMillis = authority.contactCreatedAtMillis,
        nowMillis = nowMillis,
    )
}
