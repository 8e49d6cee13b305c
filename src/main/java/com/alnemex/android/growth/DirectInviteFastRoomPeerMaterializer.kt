/*
 * Materializes a direct-invite peer locally: after canonicalizing and checking both wallet
 * addresses, it serializes work per peer and takes a wallet-guard lease. Inside one Room
 * transaction it upserts a connected contact and the peer's conversation. Only when that succeeds
 * does it persist the peer's route and call the completion's commit. Between stages it revalidates
 * the held lease and checks that the stored wallet address still equals the local one, so a wallet
 * change midway yields false.
 */
package com.alnemex.android.growth

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.chat.DeterministicRouteBootstrapper
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardResult
import com.alnemex.android.wallet.WalletGuardRuntimeProvider
import com.alnemex.android.wallet.WalletRepository

/**
 * Writes the ordinary contact and conversation for a direct-invite peer in one
 * transaction while an active-wallet lease is held, then persists the peer's
 * route and commits the local completion.
 */
internal class DirectInviteFastRoomPeerMaterializer(
    private val context: Context,
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
) : DirectInviteFastPeerMaterializer {
    override suspend fun materialize(
        expectedHandle: ActiveWalletGuardHandle,
        localWallet: String,
        peerWallet: String,
        peerDisplayName: String,
        nowMillis: Long,
        completion: DirectInviteFastLocalCompletion,
    ): Boolean {
        // If either address fails canonicalization, the method returns false before any lease is
        // taken.
        val local = localWallet.canonicalWalletOrNull()
            ?: return false
        val peer = peerWallet.canonicalWalletOrNull()
            ?: return false
        // Self-invites and non-positive timestamps are rejected; for example, a nowMillis of 0
        // returns false.
        if (local == peer || nowMillis <= 0L) {
            return false
        }
        val appContext = context.applicationContext
        val peerAuthority = WalletGuardRuntimeProvider.get(appContext).authority
        // Work runs inside withPeerOperation scoped to the canonical peer, and the block's Boolean
        // becomes the method result.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peer) {
            // Any result other than Allowed returns false without touching the database.
            val lease = (peerAuthority.acquireLease(expectedHandle)
                as? WalletGuardResult.Allowed)
                ?.value
                ?: return@withPeerOperation false
            try {
                // These checks run before opening the transaction, so a lost lease or a changed
                // wallet skips all writes.
                if (!peerAuthority.validateHeldLeaseForInFlightOperation(lease) ||
                    walletRepository.loadStoredWallet()?.address != local
                ) return@withPeerOperation false
                val conversationId = DirectInviteRecoveryV3LocalConversationIdentity.id(peer)
                // runCatching turns an exception thrown by the transaction into a failure, which
                // getOrElse below reads as false.
                val stored = runCatching {
                    database.withTransaction {
                        // This repeats the checks inside the transaction, so a false here returns
                        // before either upsert runs.
                        if (!peerAuthority.validateHeldLeaseForInFlightOperation(lease) ||
                            walletRepository.loadStoredWallet()?.address != local
                        ) return@withTransaction false
                        ContactRepository(database).upsertContact(
                            address = peer,
                            displayName = peerDisplayName,
                            displayNameSource = "direct_invite",
                            connectionKind = ContactConnectionKind.Connected,
                            nowMillis = nowMillis,
                        )
                        ConversationRepository(database).upsertConversation(
                            id = conversationId,
                            peerAddress = peer,
                            lastMessageAtMillis = nowMillis,
                        )
                        // The transaction's value is this final check; a false does not roll back
                        // the upserts, but it stops the route and completion steps.
                        peerAuthority.validateHeldLeaseForInFlightOperation(lease) &&
                            walletRepository.loadStoredWallet()?.address == local
                    }
                }
                // Short-circuit order matters: the route is persisted only after a successful
                // store and a valid lease, and commit runs only after the route persists.
                if (stored.getOrElse { false } &&
                    peerAuthority.validateHeldLeaseForInFlightOperation(lease) &&
                    DeterministicRouteBootstrapper.persistForPeer(
                        context = context.applicationContext,
                        database = database,
                        walletRepository = walletRepository,
                        peerAddress = peer,
                        source = "direct_invite_fast_handoff",
                        forceRegistrationRefresh = true,
                    ) &&
                    peerAuthority.validateHeldLeaseForInFlightOperation(lease) &&
                    walletRepository.loadStoredWallet()?.address == local
                ) {
                    // The completion's own Boolean becomes the result.
                    completion.commit()
                } else {
                    false
                }
            } finally {
                // Once acquired, the lease is closed whether the block returns false, commits or
                // throws.
                lease.close()
            }
        }
    }
}
