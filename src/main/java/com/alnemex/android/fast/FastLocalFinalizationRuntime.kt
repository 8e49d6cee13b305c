/*
 * Runs process-wide finalization work for fast local messages: it keeps the bound application
 * context, lazily creates one shared handoff store, and serializes handoff operations through
 * striped mutexes. Drain blocks are queued per authority and run one at a time on a background IO
 * scope. Every scheduling path re-checks the push outbound gate and drops pending work when it is
 * closed. Stable retries make up to three delayed attempts per message. The current-owner methods
 * capture the wallet authority from the database before handing work to a coordinator.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.chat.AlneMexOutboxBackgroundDrainWorker
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.profile.ProfileAvatarV2OwnerAuthorityFence
import com.alnemex.android.profile.ProfileAvatarV2TransportStateStore
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import java.util.concurrent.ConcurrentHashMap
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object FastLocalFinalizationRuntime {
    /**
     * Set by store and the current-owner entry points. Methods that only read it treat null as
     * nothing to do.
     */
    @Volatile
    private var boundApplicationContext: Context? = null

    /**
     * Created once under lock by store; a later context only rebinds the context and never
     * replaces the store.
     */
    @Volatile
    private var store: FastLocalFinalizationHandoffStore? = null
    private val lock = Any()
    private val drainScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one unstarted block per authority, so a later scheduleDrain overwrites an
     * earlier block that has not yet been taken.
     */
    internal val pendingDrainByAuthority = ConcurrentHashMap<FastLocalFinalizationAuthority, suspend () -> Unit>()
    /**
     * A successful add is the claim that lets exactly one drain loop run per authority.
     */
    internal val activeDrainAuthorities = ConcurrentHashMap.newKeySet<FastLocalFinalizationAuthority>()
    /**
     * Keys of retry loops in flight, so the same message is not retried by two loops at once.
     */
    internal val activeStableRetries = ConcurrentHashMap.newKeySet<String>()

    // Striped locks: each handoff key hashes onto one of these mutexes.
    private val handoffOperationStripes = List(64) { Mutex() }
    /**
     * Waits between attempts: the first attempt runs after 1s, the second 5s later and the third
     * 15s later, about 21s after scheduling.
     */
    internal val stableRetryDelaysMillis = listOf(1_000L, 5_000L, 15_000L)

    suspend fun removeFinalizationStateForDeletedMessage(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ): Boolean {
        // With no bound context this reports true and touches no stored state.
        val context = boundApplicationContext ?: return true
        return store(context).removeForDeletedMessage(authority, fastMessageId)
    }

    internal suspend fun messageOwnerProvenanceForDeletedMessage(fastMessageId: String): FastLocalMessageOwnerProvenance? {
        val context = boundApplicationContext ?: return null
        return store(context).messageOwnerProvenance(fastMessageId)
    }

    internal fun store(context: Context): FastLocalFinalizationHandoffStore {
        val appContext = context.applicationContext
        boundApplicationContext = appContext
        return store ?: synchronized(lock) {
            store ?: SharedPreferencesFastLocalFinalizationHandoffStore(appContext).also {
                store = it
            }
        }
    }

    /**
     * The key joins owner, binding hash, revision and normalized message id. Different keys can
     * land on one stripe and wait on each other, while one key always runs serially. A Mutex is
     * not reentrant, so block must not start another operation whose key maps to the same stripe.
     */
    suspend fun <T> withHandoffOperation(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
        block: suspend () -> T
    ): T {
        val key = listOf(
            authority.ownerAddress,
            authority.walletBindingHash,
            authority.walletRevision.toString(),
            fastMessageId.normalizedFinalizationValue()
        ).joinToString("|")
        // floorMod keeps the index in 0..63 even for a negative hash, for example -5 maps to 59.
        return handoffOperationStripes[Math.floorMod(key.hashCode(), handoffOperationStripes.size)]
            .withLock { block() }
    }

    /**
     * Refreshes availability only when a context is bound, then reads the gate flag that every
     * caller treats as permission.
     */
    internal fun refreshPushWorkAllowed(): Boolean {
        boundApplicationContext?.let(AlneMexPushAvailabilityRuntime::refresh)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    fun scheduleDrain(authority: FastLocalFinalizationAuthority, block: suspend () -> Unit) {
        if (!refreshPushWorkAllowed()) {
            pendingDrainByAuthority.remove(authority)
            return
        }
        pendingDrainByAuthority[authority] = block
        startDrainIfIdle(authority)
    }

    internal fun startDrainIfIdle(authority: FastLocalFinalizationAuthority) {
        if (!refreshPushWorkAllowed()) {
            pendingDrainByAuthority.remove(authority)
            return
        }
        if (!activeDrainAuthorities.add(authority)) return
        drainScope.launch {
            try {
                while (true) {
                    if (!refreshPushWorkAllowed()) {
                        pendingDrainByAuthority.remove(authority)
                        break
                    }
                    // Removing the block claims it; an empty slot ends the loop.
                    val scheduled = pendingDrainByAuthority.remove(authority) ?: break
                    // A thrown failure is swallowed so the next scheduled block still runs.
                    runCatching { scheduled() }
                }
            } finally {
                // The claim is released before the re-check because a block scheduled after the
                // last remove would have failed to claim a loop and would otherwise sit unrun.
                activeDrainAuthorities.remove(authority)
                if (pendingDrainByAuthority.containsKey(authority) && refreshPushWorkAllowed()) {
                    startDrainIfIdle(authority)
                } else if (!AlneMexPushPermissionGate.outboundAllowed) {
                    pendingDrainByAuthority.remove(authority)
                }
            }
        }
    }

    fun scheduleStableRetry(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String,
        attempt: suspend () -> Boolean
    ) {
        if (!refreshPushWorkAllowed()) return
        boundApplicationContext?.let {
            // Besides the in-process loop, this also enqueues the background drain worker whenever
            // a context is bound.
            AlneMexOutboxBackgroundDrainWorker.enqueue(it, "fast_local_finalization_retry", 30L)
        }
        // Uses a NUL separator and the raw message id, unlike the normalized key in
        // withHandoffOperation.
        val key = listOf(
            authority.ownerAddress,
            authority.walletBindingHash,
            authority.walletRevision.toString(),
            fastMessageId
        ).joinToString("\u0000")
        // A repeat request while a loop runs is dropped, and the first attempt lambda is the one
        // that stays in use.
        if (!activeStableRetries.add(key)) return
        drainScope.launch {
            try {
                for (delayMillis in stableRetryDelaysMillis) {
                    delay(delayMillis)
                    if (!refreshPushWorkAllowed()) break
                    // true stops retrying; false or an exception counts as failure and moves on to
                    // the next delay.
                    if (runCatching { attempt() }.getOrDefault(false)) {
                        break
                    }
                    if (!refreshPushWorkAllowed()) break
                }
            } finally {
                activeStableRetries.remove(key)
            }
        }
    }

    /**
     * Returns true only when handoffs for the authority remain after draining. false means either
     * nothing is left or the gate, database, wallet or authority was unavailable.
     */
    suspend fun drainCurrentOwnerNow(context: Context): Boolean {
        val appContext = context.applicationContext
        boundApplicationContext = appContext
        if (!refreshPushWorkAllowed()) return false
        val database = runCatching { AlneMexDatabaseProvider.get(appContext) }.getOrNull()
            ?: return false
        val wallet = runCatching { database.walletDao().getWallet() }.getOrNull()
            ?: return false
        val token = DirectChatLocalAuthorityRuntime.controller
            .captureCurrent(database, wallet.address)
            ?: return false
        val authority = token.toFastLocalFinalizationAuthority()
        val handoffStore = store(appContext)
        FastLocalFinalizationCoordinator(
            handoffStore = handoffStore,
            localStore = FastMessageRepository(database),
            transport = FastPushClient()
        ).drainAvailableBatches(authority)
        return handoffStore.listForAuthority(authority).isNotEmpty()
    }

    // The authority of the wallet that currently owns finalization drains, or null when no
    // context is bound or no wallet authority can be captured.
    internal suspend fun currentDrainOwnerAuthority(): FastLocalFinalizationAuthority? {
        val appContext = boundApplicationContext ?: return null
        val database = runCatching { AlneMexDatabaseProvider.get(appContext) }.getOrNull() ?: return null
        val wallet = runCatching { database.walletDao().getWallet() }.getOrNull() ?: return null
        return DirectChatLocalAuthorityRuntime.controller
            .captureCurrent(database, wallet.address)
            ?.toFastLocalFinalizationAuthority()
    }

    /**
     * The gate is checked before launch, at coroutine start and again after the suspending
     * authority capture, since it can close in between.
     */
    fun scheduleCurrentOwnerDrain(context: Context) {
        val appContext = context.applicationContext
        boundApplicationContext = appContext
        if (!refreshPushWorkAllowed()) return
        drainScope.launch {
            if (!refreshPushWorkAllowed()) return@launch
            val database = runCatching { AlneMexDatabaseProvider.get(appContext) }.getOrNull()
                ?: return@launch
            val wallet = runCatching { database.walletDao().getWallet() }.getOrNull()
                ?: return@launch
            val token = DirectChatLocalAuthorityRuntime.controller
                .captureCurrent(database, wallet.address)
                ?: return@launch
            if (!refreshPushWorkAllowed()) return@launch
            FastLocalFinalizationCoordinator(
                handoffStore = store(appContext),
                localStore = FastMessageRepository(database),
                transport = FastPushClient()
            ).scheduleDrain(token.toFastLocalFinalizationAuthority())
        }
    }

    /**
     * Records only when the target count is positive, the handoff carries both an advertisement id
     * and a peer, a context is bound, and the owner authority fence accepts the handoff's
     * authority.
     */
    internal fun recordRemoteDurableCapabilityAdvertisement(
        handoff: FastLocalFinalizationHandoff,
        targetCount: Int,
        observedAtMillis: Long
    ) {
        if (targetCount <= 0) return
        val advertisementId = handoff.capabilityAdvertisementInstanceId ?: return
        val expectedPeer = handoff.requiredConnectedPeerAddress ?: return
        val appContext = boundApplicationContext ?: return
        if (!ProfileAvatarV2OwnerAuthorityFence.ensureCurrent(
                context = appContext,
                ownerAddress = handoff.authority.ownerAddress,
                walletBindingHash = handoff.authority.walletBindingHash,
                walletRevision = handoff.authority.walletRevision
            )
        ) return
        ProfileAvatarV2TransportStateStore(appContext).markCapabilityAdvertised(
            walletScope = handoff.authority.ownerAddress,
            peerAddress = expectedPeer,
            instanceId = advertisementId,
            nowMillis = observedAtMillis.coerceAtLeast(1L)
        )
    }
}
