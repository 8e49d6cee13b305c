/*
 * Stores incoming group join codes as rows in a shared ingress table and publishes one pending row
 * for the active wallet as a StateFlow. offer and offerForManualJoin insert rows. consume and
 * dismiss mark rows terminal. replacePendingRawValue swaps a row's code only if it still holds the
 * expected value. Each of these paths ends in refreshFromStoreLocked, which asks the DAO for the
 * wallet's next pending row and republishes. All store work runs under one mutex. initialize must
 * run first, because with no application context these calls return early or return false.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.PendingInviteIngressEntity
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedJoinCodeParser
import com.alnemex.android.protocol.ContactInviteLinkClient
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Durable, wallet-bound handoff for public group join links.
 *
 * Every ingress writes to the database first. StateFlow is only a projection of the active
 * wallet's next pending row. Presentation does not consume or advance state.
 *
 * Raw values are never logged.
 */
object GroupJoinDeepLinkInbox {
    /**
     * The kind value marks this object's rows in the shared table; markTerminal and
     * replacePendingRawValue ignore rows of any other kind.
     */
    private const val kind = "group_join"
    private const val pendingState = "pending"
    private const val consumedState = "consumed"
    private const val dismissedState = "dismissed"

    /**
     * SupervisorJob keeps the scope usable when one launched store operation throws, so later
     * launches still run.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every DAO read-modify-write and every publish from the store happen while holding this
     * mutex; refreshFromStoreLocked relies on the caller already holding it.
     */
    private val storeMutex = Mutex()
    /**
     * Each publish takes the next number, so republishing the same row gives it a new
     * presentationId; two retries of row 5 might yield ids 6 and then 7.
     */
    private val presentationSequence = AtomicLong(0L)
    /**
     * A null value means there is nothing to present.
     */
    private val mutableRequests = MutableStateFlow<GroupJoinDeepLinkRequest?>(null)
    val requests: StateFlow<GroupJoinDeepLinkRequest?> = mutableRequests.asStateFlow()

    @Volatile
    private var applicationContext: Context? = null

    /**
     * Holds the address in normalized form, or null when no wallet is active; set only through
     * activateWallet and resetForTests.
     */
    @Volatile
    internal var activeWalletAddress: String? = null
        private set

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // Clears any leftover projection at once; the refresh below then runs asynchronously.
        mutableRequests.value = null
        ioScope.launch { refreshFromStore(forceRepublish = false) }
    }

    /**
     * Sets the active wallet address, trimmed and lowercased. Presentation stays
     * suppressed while no wallet is active.
     */
    fun activateWallet(walletAddress: String?) {
        // For example, " ABC " becomes "abc", and an input made only of spaces becomes null.
        activeWalletAddress = walletAddress
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
        // Clearing happens synchronously and does not touch the store; pending rows stay in the
        // table for later.
        if (activeWalletAddress == null) {
            mutableRequests.value = null
        } else {
            ioScope.launch { refreshFromStore(forceRepublish = false) }
        }
    }

    fun resumePending() {
        // Returns early because a refresh would only clear the flow when no context or wallet is
        // set.
        if (applicationContext == null || activeWalletAddress == null) return
        ioScope.launch { refreshFromStore(forceRepublish = false) }
    }

    /**
     * Fire-and-forget: a rejected code or a missing context drops the offer silently. The row
     * takes whatever wallet is active when the insert runs, possibly null.
     */
    fun offer(rawJoinCode: String?) {
        val normalizedCode = acceptedRawJoinCode(rawJoinCode) ?: return
        val context = applicationContext ?: return
        // Produces "gjr_" followed by the UUID's 32 hex digits without dashes.
        val operationId = "gjr_${UUID.randomUUID().toString().replace("-", "")}"
        ioScope.launch {
            storeMutex.withLock {
                val now = System.currentTimeMillis()
                AlneMexDatabaseProvider.get(context).pendingInviteIngressDao().insert(
                    PendingInviteIngressEntity(
                        kind = kind,
                        operationId = operationId,
                        rawValue = normalizedCode,
                        receivedAtMillis = now,
                        state = pendingState,
                        terminalAtMillis = null,
                        boundWalletAddress = activeWalletAddress,
                        claimToken = null,
                        claimSessionId = null,
                        claimedAtMillis = null,
                        claimExpiresAtMillis = null,
                    )
                )
                // Without forceRepublish, the request already presented stays unchanged unless the
                // DAO now returns a different next row.
                refreshFromStoreLocked(context, forceRepublish = false)
            }
        }
    }

    /**
     * Durably enqueues a manual join raw value bound to the active wallet, optionally
     * dismissing the pending row it replaces, and republishes the presented request.
     */
    suspend fun offerForManualJoin(
        rawJoinCode: String,
        replacingRequestId: Long? = null,
        replacingOperationId: String? = null,
    ): Boolean {
        // Unlike offer, this requires an active wallet and reports failure to the caller.
        val normalizedCode = acceptedRawJoinCode(rawJoinCode) ?: return false
        val context = applicationContext ?: return false
        val wallet = activeWalletAddress ?: return false

        return storeMutex.withLock {
            val dao = AlneMexDatabaseProvider.get(context).pendingInviteIngressDao()
            // Either both replacement selectors are present or neither is.
            if ((replacingRequestId == null) != (replacingOperationId == null)) {
                return@withLock false
            }

            if (replacingRequestId != null && replacingOperationId != null) {
                val current = dao.getById(replacingRequestId) ?: return@withLock false
                // Exact selector equality is required; a stale selector must fail closed.
                if (
                    current.operationId != replacingOperationId ||
                    current.kind != kind ||
                    current.state != pendingState
                ) {
                    return@withLock false
                }
                // Keyed by both id and operationId; only a count of exactly 1 counts as success.
                val dismissed = dao.markTerminal(
                    id = current.id,
                    operationId = current.operationId,
                    claimToken = null,
                    terminalState = dismissedState,
                    terminalAtMillis = System.currentTimeMillis(),
                )
                if (dismissed != 1) {
                    return@withLock false
                }
            }

            val operationId = "gjr_${UUID.randomUUID().toString().replace("-", "")}"
            val inserted = dao.insert(
                PendingInviteIngressEntity(
                    kind = kind,
                    operationId = operationId,
                    rawValue = normalizedCode,
                    receivedAtMillis = System.currentTimeMillis(),
                    state = pendingState,
                    terminalAtMillis = null,
                    boundWalletAddress = wallet,
                    claimToken = null,
                    claimSessionId = null,
                    claimedAtMillis = null,
                    claimExpiresAtMillis = null,
                )
            )
            // A non-positive row id means nothing was inserted.
            if (inserted <= 0L) {
                return@withLock false
            }

            // Forced so that a new presentationId is issued even if the DAO returns a row that is
            // already presented.
            refreshFromStoreLocked(context, forceRepublish = true)
            true
        }
    }

    /**
     * Replaces the raw value of the exact wallet-owned pending row, provided it still
     * holds the expected value, and updates the presented request if it is that row.
     */
    suspend fun replacePendingRawValue(
        requestId: Long,
        operationId: String,
        expectedRawValue: String,
        resolvedRawValue: String,
    ): Boolean {
        val context = applicationContext ?: return false
        val wallet = activeWalletAddress ?: return false
        // Stricter than acceptedRawJoinCode: an invite link is refused here, and only a parseable
        // fast-feed code passes.
        val resolved = resolvedRawValue
            .takeIf {
                it.isNotEmpty() &&
                    it == it.trim() &&
                    !ContactInviteLinkClient.isGroupInviteLink(it) &&
                    GroupsFastFeedJoinCodeParser.normalizedDeepLinkCode(it) != null
            }
            ?: return false

        return storeMutex.withLock {
            val dao = AlneMexDatabaseProvider.get(context).pendingInviteIngressDao()
            val current = dao.getById(requestId) ?: return@withLock false
            if (
                current.operationId != operationId ||
                current.kind != kind ||
                current.state != pendingState
            ) return@withLock false
            // Works as compare-and-set: if another call has already changed the value, this one
            // fails instead of overwriting it.
            if (current.rawValue != expectedRawValue) return@withLock false

            // When the values are equal, nothing is written, but the reread and wallet checks
            // below still decide the result.
            if (resolved != expectedRawValue) {
                val advanced = dao.replacePendingRawValue(
                    id = requestId,
                    operationId = operationId,
                    kind = kind,
                    walletAddress = wallet,
                    expectedRawValue = expectedRawValue,
                    resolvedRawValue = resolved,
                )
                if (advanced != 1) return@withLock false
            }

            // Rereads the row to confirm the stored value and wallet binding. A null binding
            // compares as "", which never matches the non-empty active wallet.
            val reread = dao.getById(requestId) ?: return@withLock false
            if (
                reread.rawValue != resolved ||
                reread.operationId != operationId ||
                (reread.boundWalletAddress ?: "")
                    .trim()
                    .equals(wallet, ignoreCase = true).not()
            ) return@withLock false

            // Only the code in the presented copy changes; presentationId stays the same, so
            // observers do not see a new presentation.
            val presented = mutableRequests.value
            if (
                presented?.requestId == requestId &&
                presented.operationId == operationId
            ) {
                mutableRequests.value = presented.copy(rawJoinCode = resolved)
            }
            true
        }
    }

    /**
     * Runs asynchronously and returns before the row is updated.
     */
    fun consume(requestId: Long) {
        markTerminal(requestId, consumedState)
    }

    fun dismiss(requestId: Long) {
        markTerminal(requestId, dismissedState)
    }

    /**
     * Acts only when this id is the request currently presented; it then republishes with a new
     * presentationId.
     */
    fun retry(requestId: Long) {
        val current = mutableRequests.value ?: return
        if (current.requestId != requestId) return
        val context = applicationContext ?: return
        ioScope.launch {
            storeMutex.withLock {
                refreshFromStoreLocked(context, forceRepublish = true)
            }
        }
    }

    /**
     * Checks kind but not state or wallet, so any row of this kind can be closed by id; the
     * operationId comes from the row just read.
     */
    private fun markTerminal(requestId: Long, newState: String) {
        val context = applicationContext ?: return
        ioScope.launch {
            storeMutex.withLock {
                val dao = AlneMexDatabaseProvider.get(context).pendingInviteIngressDao()
                val entity = dao.getById(requestId) ?: return@withLock
                if (entity.kind != kind) return@withLock
                dao.markTerminal(
                    id = entity.id,
                    operationId = entity.operationId,
                    claimToken = null,
                    terminalState = newState,
                    terminalAtMillis = System.currentTimeMillis(),
                )
                refreshFromStoreLocked(context, forceRepublish = false)
            }
        }
    }

    /**
     * Returns the input unchanged rather than a parsed form. Input with surrounding whitespace is
     * rejected, not trimmed, so " abc" yields null.
     */
    private fun acceptedRawJoinCode(rawJoinCode: String?): String? {
        val normalized = rawJoinCode
            ?.takeIf { it.isNotEmpty() && it == it.trim() }
            ?: return null
        val acceptedFormat = ContactInviteLinkClient.isGroupInviteLink(normalized) ||
            GroupsFastFeedJoinCodeParser.normalizedDeepLinkCode(normalized) != null
        return normalized.takeIf { acceptedFormat }
    }

    /**
     * Entry point for callers that do not already hold storeMutex.
     */
    private suspend fun refreshFromStore(forceRepublish: Boolean) {
        val context = applicationContext ?: return
        storeMutex.withLock {
            refreshFromStoreLocked(context, forceRepublish)
        }
    }

    /**
     * Caller must hold storeMutex.
     */
    private suspend fun refreshFromStoreLocked(
        context: Context,
        forceRepublish: Boolean,
    ) {
        val wallet = activeWalletAddress
        // With the flag off, nothing is presented, but rows remain pending in the table.
        if (wallet == null || !GroupsFastFeedFeatureFlags.publicJoinCodesEnabled) {
            mutableRequests.value = null
            return
        }

        val dao = AlneMexDatabaseProvider.get(context).pendingInviteIngressDao()
        // The DAO chooses which pending row of this kind for this wallet comes next.
        val next = dao.nextPending(kind, wallet)
        if (next == null) {
            mutableRequests.value = null
            return
        }
        // Rows offered while no wallet was active are bound to the wallet that picks them up.
        if (next.boundWalletAddress == null) {
            // Only the stored row is bound; the published request carries no wallet field.
            dao.bindPendingToWallet(next.id, wallet)
        }

        val current = mutableRequests.value
        // Keeps the same presentationId when this row is already shown, so repeated refreshes from
        // activation or resume do not re-present it.
        if (!forceRepublish && current?.requestId == next.id) return
        mutableRequests.value = GroupJoinDeepLinkRequest(
            requestId = next.id,
            presentationId = presentationSequence.incrementAndGet(),
            operationId = next.operationId,
            rawJoinCode = next.rawValue,
        )
    }

    /**
     * Leaves presentationSequence and any coroutines already launched as they are.
     */
    internal fun resetForTests() {
        applicationContext = null
        activeWalletAddress = null
        mutableRequests.value = null
    }
}
