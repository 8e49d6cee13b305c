package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.protocol.Hashing
import java.util.Locale
import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.PendingContactInviteEntity
import com.alnemex.android.db.PendingInviteIngressEntity
import com.alnemex.android.protocol.ContactInviteLinkClient
import com.alnemex.android.protocol.ContactInviteLinkException
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Trimming and lowercasing mean " Bob@x " and "bob@x" map to one conversation id.
 */
private fun contactInviteConversationId(peerAddress: String): String =
    "peer_" + Hashing.sha256Hex(peerAddress.trim().lowercase(Locale.US)).take(24)

/**
 * A peer counts as deleted if either its contact or its derived conversation is deleted.
 */
internal suspend fun isDeletedContactInvitePeer(database: AlneMexDatabase, peerAddress: String): Boolean {
    if (AlneMexLocalTruthPolicy.isContactDeleted(database, peerAddress))
        return true
    return AlneMexLocalTruthPolicy.isConversationDeleted(
        database = database,
        conversationId = contactInviteConversationId(peerAddress),
        peerAddress = peerAddress,
    )
}

internal object ContactInviteDeepLinkInbox {
    /**
     * Claims last 120,000 ms (two minutes) before they count as expired.
     */
    private const val dispatchLeaseMillis = 2 * 60_000L
    private const val pendingState = "pending"
    private const val consumedState = "consumed"
    private const val dismissedState = "dismissed"
    private const val invalidState = "invalid"
    private const val contactIngressKind = "contact_link"

    private val mutableRequests = MutableStateFlow<ContactInviteDeepLinkRequest?>(null)
    val requests: StateFlow<ContactInviteDeepLinkRequest?> = mutableRequests.asStateFlow()
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val storeMutex = Mutex()
    private val presentationSequence = AtomicLong()
    /**
     * Fixed for the life of this process, so it identifies this process's claims.
     */
    private val processSessionId = UUID.randomUUID().toString()
    internal val leaseReconciliationJobs = ConcurrentHashMap<Long, Job>()

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    internal var activeWalletAddress: String? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // Any request left over from a previous initialization is cleared before ingress starts.
        mutableRequests.value = null
        ioScope.launch { initializeIngress(context) }
    }

    fun resumePendingIngress(walletAddress: String?) {
        // The address is stored trimmed and lowercased with Locale.US; a blank address becomes
        // null and nothing is resumed.
        activeWalletAddress = walletAddress?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
        if (activeWalletAddress == null) return
        ioScope.launch { resumeWalletIngress() }
    }

    fun resumePendingIngress() {
        // Does nothing until initialize has stored a context.
        if (applicationContext == null) return
        ioScope.launch { resumeAllIngress() }
    }

    // Public invites are dispatched under an admission-scoped id, unless a dispatch recorded under the
    // bare invite id already exists for the same admission.
    private suspend fun dispatchAttemptScope(
        database: AlneMexDatabase,
        entity: PendingContactInviteEntity,
        validated: ValidatedPendingContactInvite,
    ): ContactInviteDispatchAttemptScope {
        // Non-public invites always dispatch under the bare invite id with no admission epoch.
        val admissionEpochMillis = entity.receivedAtMillis
            .takeIf { validated.invite.mode == ContactInviteV2Mode.Public }
            ?: return ContactInviteDispatchAttemptScope(entity.inviteId, null)
        val outboxRepository = OutboxRepository(database)
        val chainDispatchId = ContactInviteDispatchAttemptPolicy.chainDispatchId(
            entity.inviteId,
            validated.invite.ownerAddress,
            admissionEpochMillis,
        )
        val scopedDispatch = outboxRepository.contactInviteChainDispatch(chainDispatchId)
        // A dispatch stored under the bare invite id only counts if its outbox row was created at
        // or after this admission. Older rows belong to an earlier admission of the same invite.
        val inviteIdDispatch = outboxRepository.contactInviteChainDispatch(entity.inviteId)
            ?.takeIf { it.outboxCreatedAtMillis >= admissionEpochMillis }
        return ContactInviteDispatchAttemptScope(
            if (scopedDispatch == null && inviteIdDispatch != null) entity.inviteId else chainDispatchId,
            admissionEpochMillis,
        )
    }

    fun offer(rawInviteLink: String?) {
        val raw = rawInviteLink?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val context = applicationContext ?: return
        if (!AlneMexRuntimeBuildConfig.contactInviteV2Enabled) return
        // A link is accepted if it parses as a deep link or if the link client recognizes it for
        // remote resolution.
        if (ContactInviteV2.parseDeepLink(raw) == null && !ContactInviteLinkClient.isContactInviteLink(raw)) return

        // The id is "cil_" plus the 32 hex digits of a random UUID with dashes removed, so each
        // offer gets its own id.
        val inviteId = "cil_${UUID.randomUUID().toString().replace("-", "")}"
        ioScope.launch { offerInvite(context, inviteId, raw) }
    }

    internal suspend fun processPendingContactIngress() {
        val context = applicationContext ?: return
        if (!AlneMexRuntimeBuildConfig.contactInviteV2Enabled) return
        val claimed = storeMutex.withLock {
            val db = AlneMexDatabaseProvider.get(context)
            val dao = db.pendingInviteIngressDao()
            // Falls back to the stored wallet's normalized address, then caches it. With no
            // wallet, nothing is claimed.
            val walletAddress = activeWalletAddress
                ?: db.walletDao().getWallet()?.address?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
                ?: return@withLock null
            activeWalletAddress = walletAddress
            val nowMillis = System.currentTimeMillis()
            // Stale claims are recovered before choosing the next row, so a claim abandoned by an
            // earlier session does not block the queue.
            dao.recoverStaleClaims(processSessionId, nowMillis)
            val next = dao.nextPending(contactIngressKind, walletAddress) ?: return@withLock null
            // The token carries processSessionId as a prefix, and processSessionId is also passed
            // as ownerToken, so claims made by this process run can be told apart from earlier
            // ones.
            val token = "$processSessionId:${UUID.randomUUID()}"
            val claimedRows = dao.claimPending(
                id = next.id,
                operationId = next.operationId,
                walletAddress = walletAddress,
                token = token,
                ownerToken = processSessionId,
                nowMillis = nowMillis,
                leaseExpiresAtMillis = safeLeaseExpiry(nowMillis),
            )
            // Any count other than 1 means the row was not claimed by this call; nothing is
            // processed.
            if (claimedRows != 1) return@withLock null
            ContactIngressClaim(
                row = checkNotNull(dao.getById(next.id)),
                token = token,
            )
        } ?: return

        // Resolution may hit the network, so it runs outside storeMutex. The row stays reserved by
        // the claim token in the meantime.
        val resolvedRawInvite = try {
            resolveAndValidate(
                raw = claimed.row.rawValue,
                nowMillis = System.currentTimeMillis(),
            )
        } catch (exception: Throwable) {
            // Only 404 and 410 mark the ingress row invalid. Any other failure releases the claim
            // so a later pass can retry.
            finishContactIngressFailure(
                claim = claimed,
                terminal = (exception as? ContactInviteLinkException)?.httpStatus in setOf(404, 410),
            )
            return
        }
        // No resolvable, valid invite is a terminal outcome, unlike a thrown error.
        if (resolvedRawInvite == null) {
            finishContactIngressFailure(claim = claimed, terminal = true)
            return
        }

        storeMutex.withLock {
            val db = AlneMexDatabaseProvider.get(context)
            val ingressDao = db.pendingInviteIngressDao()
            val contactDao = db.pendingContactInviteDao()
            val nowMillis = System.currentTimeMillis()
            val committed = db.withTransaction {
                storeIngressInvite(
                    contactDao = contactDao,
                    invite = resolvedRawInvite,
                    nowMillis = nowMillis,
                    ingressDao = ingressDao,
                    claim = claimed,
                    db = db,
                )
            }

            // With no committed row, or one that is still pending, the presented request is
            // rebuilt from the store instead.
            if (committed == null) {
                refreshFromStoreLocked(context)
            } else {
                when (committed.state) {
                    consumedState -> publish(committed, resolvedRawInvite, ContactInviteDeepLinkDisposition.AlreadyConsumed)
                    dismissedState -> publish(committed, resolvedRawInvite, ContactInviteDeepLinkDisposition.AlreadyDismissed)
                    else -> refreshFromStoreLocked(context)
                }
            }
        }
        // The follow-up is launched after the lock is released, so the next ingress row is handled
        // in a fresh coroutine.
        ioScope.launch { processPendingContactIngressFollowUp() }
    }

    private suspend fun finishContactIngressFailure(
        claim: ContactIngressClaim,
        terminal: Boolean,
    ) {
        val context = applicationContext ?: return
        storeMutex.withLock {
            val dao = AlneMexDatabaseProvider.get(context).pendingInviteIngressDao()
            if (terminal) {
                dao.markTerminal(
                    id = claim.row.id,
                    operationId = claim.row.operationId,
                    token = claim.token,
                    stateValue = invalidState,
                    nowMillis = System.currentTimeMillis(),
                )
            } else {
                dao.releaseClaim(claim.row.id, claim.row.operationId, claim.token)
            }
        }
        // Only a terminal failure launches a follow-up; a released claim does not.
        if (terminal) ioScope.launch { finishContactIngressFailureFollowUp() }
    }

    internal data class ContactIngressClaim(
        val row: PendingInviteIngressEntity,
        val token: String,
    )

    suspend fun claimForDispatch(requestId: Long, inviteId: String): ContactInviteDispatchClaimResult {
        val context = applicationContext ?: return ContactInviteDispatchClaimResult.Unavailable
        if (!AlneMexRuntimeBuildConfig.contactInviteV2Enabled) return ContactInviteDispatchClaimResult.Unavailable
        return storeMutex.withLock {
            val db = AlneMexDatabaseProvider.get(context)
            val contactDao = db.pendingContactInviteDao()
            val now = System.currentTimeMillis()
            // Expired rows are cleared first, so an expired invite is never claimed.
            contactDao.expirePending(now)
            var entity = contactDao.getById(requestId) ?: return ContactInviteDispatchClaimResult.Unavailable
            // The caller's invite id is trimmed before comparison; the stored id is compared as
            // is.
            if (entity.inviteId != inviteId.trim()) return ContactInviteDispatchClaimResult.Unavailable
            val invite = ContactInviteV2PendingPolicy.validate(entity.rawInviteLink, now, true)
                ?: return ContactInviteDispatchClaimResult.Unavailable
            if (!ContactInviteV2PendingPolicy.isSameStoredInvite(entity, invite)) return ContactInviteDispatchClaimResult.Unavailable
            when (entity.state) {
                consumedState -> return ContactInviteDispatchClaimResult.AlreadyHandled
                pendingState, "processing" -> Unit
                else -> return ContactInviteDispatchClaimResult.Unavailable
            }
            val contactRepository = ContactRequestRepository(db)
            val outboxRepository = OutboxRepository(db)
            val dispatchScope = dispatchAttemptScope(db, entity, invite)
            val updatedReceipt = outboxRepository.reconcileAcceptedContactInviteChainReceipt(dispatchScope.chainDispatchId)
                ?.takeIf { it.peerAddress.equals(invite.invite.ownerAddress, ignoreCase = true) }
            val updatedPeer = updatedReceipt?.let { receipt ->
                contactRepository.finalizeAcceptedChainInvite(
                    inviteId = entity.inviteId,
                    requestKey = receipt.requestKey,
                    peerAddress = receipt.peerAddress,
                    outboxTxId = receipt.submittedTxId,
                    outboxCreatedAtMillis = receipt.outboxCreatedAtMillis,
                    admissionEpochMillis = dispatchScope.admissionEpochMillis,
                    acceptedAtMillis = receipt.acceptedAtMillis,
                )
            }
            // Check for a durable receipt before any reclaim, so an invite whose dispatch already
            // landed is completed rather than dispatched a second time.
            val acceptedReceipt = contactRepository.listForInviteId(entity.inviteId).any { peer ->
                ContactInviteV2PendingPolicy.hasDurableDispatchReceipt(
                    storedInvite = entity,
                    validated = invite,
                    peer = peer,
                    admissionEpochMillis = dispatchScope.admissionEpochMillis,
                )
            } || (updatedPeer != null && ContactInviteV2PendingPolicy.hasDurableDispatchReceipt(
                entity,
                invite,
                updatedPeer,
                dispatchScope.admissionEpochMillis,
            ))
            if (acceptedReceipt) {
                // Completing the dispatch runs in one transaction, and the presented request is
                // cleared because it is already handled.
                db.withTransaction { completeDurableDispatch(entity, contactDao, now) }
                mutableRequests.value = null
                return ContactInviteDispatchClaimResult.AlreadyHandled
            }
            // A "processing" row is reclaimed only when shouldRecoverProcessing allows it. Its old
            // claim is released first and the row reloaded, so claimPending sees it as pending.
            if (entity.state == "processing") {
                if (!ContactInviteV2PendingPolicy.shouldRecoverProcessing(entity, processSessionId, now)) {
                    return ContactInviteDispatchClaimResult.Unavailable
                }
                val claimToken = entity.claimToken ?: return ContactInviteDispatchClaimResult.Unavailable
                if (contactDao.releaseClaim(entity.id, claimToken) != 1) {
                    return ContactInviteDispatchClaimResult.Unavailable
                }
                entity = contactDao.getById(entity.id) ?: return ContactInviteDispatchClaimResult.Unavailable
            }
            val token = "$processSessionId:${UUID.randomUUID()}"
            val claimed = contactDao.claimPending(
                id = entity.id,
                inviteId = entity.inviteId,
                token = token,
                ownerToken = processSessionId,
                nowMillis = now,
                leaseExpiresAtMillis = safeLeaseExpiry(now),
            )
            // Reload even when the claim fails, so a row consumed concurrently reports
            // AlreadyHandled instead of Unavailable.
            val reloaded = contactDao.getById(entity.id)
            if (claimed != 1) {
                return if (reloaded?.state == consumedState) ContactInviteDispatchClaimResult.AlreadyHandled else ContactInviteDispatchClaimResult.Unavailable
            }
            val claimedEntity = checkNotNull(reloaded)
            // A claimed row carries an expiry, and reconciliation is scheduled for that moment.
            // completeClaim and releaseClaim cancel it.
            scheduleLeaseReconciliation(
                entity.id,
                checkNotNull(claimedEntity.claimExpiresAtMillis),
            )
            // A claimed invite is no longer offered for presentation.
            mutableRequests.value = null
            ContactInviteDispatchClaimResult.Acquired(
                ContactInviteDispatchClaim(
                    requestId = entity.id,
                    inviteId = entity.inviteId,
                    token = token,
                    chainDispatchId = dispatchScope.chainDispatchId,
                    admissionEpochMillis = dispatchScope.admissionEpochMillis,
                ),
            )
        }
    }

    suspend fun completeClaim(claim: ContactInviteDispatchClaim): Boolean {
        val context = applicationContext ?: return false
        return storeMutex.withLock {
            val dao = AlneMexDatabaseProvider.get(context).pendingContactInviteDao()
            val updated = dao.completeClaim(claim.requestId, claim.token, System.currentTimeMillis()) == 1
            // The reconciliation job is cancelled even when the update matched no row.
            leaseReconciliationJobs.remove(claim.requestId)?.cancel()
            refreshFromStoreLocked(context)
            updated
        }
    }

    suspend fun releaseClaim(claim: ContactInviteDispatchClaim): Boolean {
        val context = applicationContext ?: return false
        return storeMutex.withLock {
            val dao = AlneMexDatabaseProvider.get(context).pendingContactInviteDao()
            val updated = dao.releaseClaim(claim.requestId, claim.token) == 1
            leaseReconciliationJobs.remove(claim.requestId)?.cancel()
            refreshFromStoreLocked(context)
            updated
        }
    }

    fun consume(requestId: Long) {
        val context = applicationContext ?: return
        ioScope.launch { consumeRequest(context, requestId) }
    }

    fun dismiss(requestId: Long) {
        val context = applicationContext ?: return
        ioScope.launch { dismissRequest(context, requestId) }
    }

    internal suspend fun refreshFromStore() {
        val context = applicationContext ?: return
        storeMutex.withLock { refreshFromStoreLocked(context) }
    }

    private fun scheduleLeaseReconciliation(requestId: Long, claimExpiresAtMillis: Long) {
        // At most one reconciliation job per request; a new claim replaces the earlier job.
        leaseReconciliationJobs.remove(requestId)?.cancel()
        val job = ioScope.launch {
            reconcileLeaseExpiry(claimExpiresAtMillis, requestId)
        }
        leaseReconciliationJobs[requestId] = job
    }

    internal suspend fun refreshFromStoreLocked(context: Context) {
        val db = AlneMexDatabaseProvider.get(context)
        val contactDao = db.pendingContactInviteDao()
        val now = System.currentTimeMillis()
        contactDao.expirePending(now)
        // Expiry runs even when the feature is off; only publication is suppressed.
        if (!AlneMexRuntimeBuildConfig.contactInviteV2Enabled) {
            mutableRequests.value = null
            return
        }
        reconcileProcessingLocked(context, now)
        // Invalid or mismatched pending rows are marked invalid and skipped. The first row that
        // validates is published; an empty queue clears the request.
        while (true) {
            val entity = contactDao.nextPending()
            if (entity == null) {
                mutableRequests.value = null
                return
            }
            val validated = ContactInviteV2PendingPolicy.validate(entity.rawInviteLink, now, true)
            if (validated == null || !ContactInviteV2PendingPolicy.isSameStoredInvite(entity, validated)) {
                contactDao.markTerminalIfPending(entity.id, stateValue = invalidState, nowMillis = now)
                continue
            }
            publish(entity, validated, ContactInviteDeepLinkDisposition.Pending)
            return
        }
    }

    private suspend fun reconcileProcessingLocked(context: Context, nowMillis: Long) {
        val db = AlneMexDatabaseProvider.get(context)
        val contactDao = db.pendingContactInviteDao()
        val contactRepository = ContactRequestRepository(db)
        val outboxRepository = OutboxRepository(db)
        // Every "processing" row is rechecked. It is consumed if a durable receipt exists,
        // released if recoverable, and otherwise left to its current holder.
        contactDao.listProcessing().forEach { entity ->
            val invite = ContactInviteV2PendingPolicy.validate(entity.rawInviteLink, nowMillis, true)
            if (invite == null || !ContactInviteV2PendingPolicy.isSameStoredInvite(entity, invite)) {
                contactDao.markProcessingTerminal(entity.id, stateValue = invalidState, nowMillis = nowMillis)
                return@forEach
            }
            val dispatchScope = dispatchAttemptScope(db, entity, invite)
            val updatedReceipt = outboxRepository.reconcileAcceptedContactInviteChainReceipt(dispatchScope.chainDispatchId)
                ?.takeIf { it.peerAddress.equals(invite.invite.ownerAddress, ignoreCase = true) }
            val updatedPeer = updatedReceipt?.let { receipt ->
                contactRepository.finalizeAcceptedChainInvite(
                    inviteId = entity.inviteId,
                    requestKey = receipt.requestKey,
                    peerAddress = receipt.peerAddress,
                    outboxTxId = receipt.submittedTxId,
                    outboxCreatedAtMillis = receipt.outboxCreatedAtMillis,
                    admissionEpochMillis = dispatchScope.admissionEpochMillis,
                    acceptedAtMillis = receipt.acceptedAtMillis,
                )
            }
            val acceptedReceipt = contactRepository.listForInviteId(entity.inviteId).any { peer ->
                ContactInviteV2PendingPolicy.hasDurableDispatchReceipt(
                    storedInvite = entity,
                    validated = invite,
                    peer = peer,
                    admissionEpochMillis = dispatchScope.admissionEpochMillis,
                )
            } || (updatedPeer != null && ContactInviteV2PendingPolicy.hasDurableDispatchReceipt(
                entity,
                invite,
                updatedPeer,
                dispatchScope.admissionEpochMillis,
            ))
            if (acceptedReceipt) {
                contactDao.markProcessingTerminal(entity.id, stateValue = consumedState, nowMillis = nowMillis)
            } else if (ContactInviteV2PendingPolicy.shouldRecoverProcessing(entity, processSessionId, nowMillis)) {
                // A row without a claim token cannot be released and stays processing.
                entity.claimToken?.let { contactDao.releaseClaim(entity.id, it) }
            }
        }
    }

    private fun publish(
        entity: PendingContactInviteEntity,
        validated: ValidatedPendingContactInvite,
        disposition: ContactInviteDeepLinkDisposition,
    ) {
        mutableRequests.value = ContactInviteDeepLinkRequest(
            id = entity.id,
            presentationSequence = presentationSequence.incrementAndGet(),
            rawInviteLink = entity.rawInviteLink,
            inviteId = entity.inviteId,
            mode = validated.invite.mode,
            disposition = disposition,
        )
    }

    private suspend fun resolveAndValidate(raw: String, nowMillis: Long): ValidatedPendingContactInvite? {
        val resolved = ContactInviteV2.parseDeepLink(raw)?.deepLink()
            ?: ContactInviteRemoteResolutionPolicy.resolveIfAllowed(
                raw = raw,
                explicitPresentationEnabled = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
            ) { rawLink ->
                val resolution = ContactInviteLinkClient.resolve(linkUrl = rawLink)
                val payload = resolution.payload.toCompactContactInvitePayload()
                // A mismatch is reported as 502, which is not 404 or 410, so the claim is released
                // for retry rather than marked invalid.
                if (resolution.inviteId != payload.inviteId) throw ContactInviteLinkException(502, "Compact invite id mismatched.")
                payload.deepLink()
            }
        return resolved?.let {
            // Unlike the stored-row checks, which pass true, validation here takes the runtime
            // flag.
            ContactInviteV2PendingPolicy.validate(it, nowMillis, AlneMexRuntimeBuildConfig.contactInviteV2Enabled)
        }
    }

    internal fun resetForTests() {
        leaseReconciliationJobs.values.forEach(Job::cancel)
        leaseReconciliationJobs.clear()
        applicationContext = null
        activeWalletAddress = null
        mutableRequests.value = null
    }

    // Clamps to Long.MAX_VALUE instead of overflowing.
    private fun safeLeaseExpiry(nowMillis: Long): Long {
        // For example, nowMillis = Long.MAX_VALUE - 60_000 exceeds the limit and yields
        // Long.MAX_VALUE. Any ordinary time gets nowMillis + 120_000.
        return if (nowMillis > Long.MAX_VALUE - dispatchLeaseMillis) Long.MAX_VALUE else nowMillis + dispatchLeaseMillis
    }
}
