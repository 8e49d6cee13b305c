/*
 * Keeps one published StateFlow snapshot of profile avatars for the selected wallet: its own
 * profile and avatar, plus resolved avatars for the owner addresses that registered consumers care
 * about. Consumer interests for the selected wallet are merged, and every change bumps a
 * generation counter. Work stamped with an older generation, or with a different merged interest,
 * is dropped instead of published. Rebuild work runs on one coroutine loop woken by a conflated
 * channel: a full rebuild walks the owners in slices of eight, update events queue single-owner
 * refreshes, and every step first passes the first-overview-frame gate, then a foreground,
 * interaction-idle and thermal check. Finished rebuilds request asset pruning, which a second loop
 * debounces and limits to once per wallet per cooldown. install must run first, because the loops
 * only start there and every step needs the stored application context.
 */
package com.alnemex.android.profile

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.util.Locale
import androidx.annotation.VisibleForTesting
import com.alnemex.android.db.TimelineVisualPostimagePriorityRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch


/**
 * Cap on distinct owners kept from one consumer's list in updateInterests; addresses after the
 * first 512 normalized ones are ignored.
 */
internal const val maxProfileAvatarOwnersPerConsumer = 512

internal const val maxMergedProfileAvatarOwners = 1_024

/**
 * Upper bound on owners resolved per full-rebuild slice; profileAvatarOwnerSlice also clamps any
 * requested limit to at most this value.
 */
internal const val profileAvatarOwnersPerSlice = 8

/**
 * Normalizes each address and drops empty ones and those starting with "group:". It then removes
 * duplicates, keeping first-seen order, and keeps at most maximumCount. For example, [" AB ",
 * "ab", "group:x", ""] gives {"ab"}. A negative maximumCount throws.
 */
internal fun boundedProfileAvatarInterestOwners(
  stableOwnerAddresses: Collection<String>,
  maximumCount: Int = maxProfileAvatarOwnersPerConsumer
): Set<String> {
  require(maximumCount >= 0)
  return stableOwnerAddresses.asSequence()
    .map(::normalizedOwner)
    .filter { owner -> owner.isNotEmpty() && !owner.startsWith(prefix = "group:") }
    .distinct()
    .take(maximumCount)
    .toCollection(linkedSetOf())
}

/**
 * A slice may run only while the app is in the foreground, no interaction is active and the
 * thermal status is below 2. Otherwise callers put their work back and retry after a pause.
 */
internal fun mayRunProfileAvatarSlice(gate: ProfileAvatarExecutionGate): Boolean =
  gate.appForeground && gate.interactionIdle && gate.thermalStatus < 2

/**
 * Cuts the next window of owners for a paged full rebuild. offset is clamped to 0..size and limit
 * to 1..8. With 20 owners, offset 8 yields owners 8–15, nextOffset 16 and complete false; offset
 * 16 yields owners 16–19, nextOffset 20 and complete true. An empty list gives an empty, complete
 * slice.
 */
internal fun profileAvatarOwnerSlice(
  orderedOwners: List<String>,
  offset: Int,
  limit: Int = profileAvatarOwnersPerSlice
): ProfileAvatarOwnerSlice {
  val bounded = offset.coerceIn(minimumValue = 0, maximumValue = orderedOwners.size)
  val nextBounded = (bounded + limit.coerceIn(minimumValue = 1, maximumValue = profileAvatarOwnersPerSlice))
    .coerceAtMost(orderedOwners.size)
  // The returned owners are a subList view backed by orderedOwners, not a copy.
  val subset = orderedOwners.subList(bounded, nextBounded)
  return ProfileAvatarOwnerSlice(subset, nextBounded, nextBounded >= orderedOwners.size)
}

/**
 * Canonical key for owner and wallet addresses across the runtime. Lowercasing with a fixed locale
 * keeps comparisons independent of the device language. null becomes the empty string, which
 * callers treat as absent.
 */
internal fun normalizedOwner(owner: String?): String = owner?.trim()?.lowercase(Locale.US).orEmpty()

/**
 * getMyMemoryState fills the info for this process. Lower importance values mean higher priority,
 * so anything at or above foreground priority counts as foreground.
 */
internal fun isProfileAvatarAppForeground(): Boolean =
  ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState).importance <=
    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

/**
 * Below Android Q, or when the power service is unavailable, this reports THERMAL_STATUS_NONE, so
 * the thermal check never blocks work there.
 */
internal fun currentProfileAvatarThermalStatus(context: Context): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    context.getSystemService(PowerManager::class.java)
      ?.currentThermalStatus
      ?: PowerManager.THERMAL_STATUS_NONE
  } else PowerManager.THERMAL_STATUS_NONE

internal object AlneMexProfileAvatarSnapshotRuntime {
    /**
     * Guards every mutable field below; resolver and store calls and all delays run outside it.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so any number of trySend calls made before the loop wakes collapse into a single
     * drain pass, and trySend never suspends the caller.
     */
    private val rebuildSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Conflated like rebuildSignals, so bursts of maintenance requests wake the maintenance loop
     * once.
     */
    private val maintenanceSignals = Channel<Unit>(Channel.CONFLATED)
    private val firstOverviewFrameGate = ProfileAvatarFirstOverviewFrameGate()
    private val mutableSnapshots = MutableStateFlow(AlneMexProfileAvatarSnapshot())
    private var selectedWalletAddress: String? = null
    /**
     * Merged interest for the selected wallet. mergedInterestLocked replaces it whenever the
     * wallet or any consumer's interest changes, and it is compared by value to detect stale work.
     */
    private var interest = Interest(null, emptyList(), emptyMap())
    /**
     * Insertion order matters here. updateInterests re-inserts a changed consumer at the end, and
     * the merge walks the map in reverse, so the most recently updated consumer's owners come
     * first.
     */
    private val interestsByConsumer = LinkedHashMap<String, Interest>()
    /**
     * Owners waiting for a single-owner refresh, deduplicated and taken oldest first. Cleared
     * whenever a full rebuild is queued, because that rebuild re-resolves them anyway.
     */
    private val pendingOwnerRefreshes = linkedSetOf<String>()
    /**
     * Consumers currently reporting user interaction; while this is non-empty, slices and
     * maintenance are deferred.
     */
    private val activeInteractions = linkedSetOf<String>()
    /**
     * While a full rebuild is pending, at most this many owner refreshes run back to back before
     * the next full slice.
     */
    private const val maximumPriorityOwnerSlicesBeforeCursor = 2
    /**
     * Fifteen minutes between prunes for the same wallet.
     */
    private const val maintenanceCooldownMillis = 900_000L
    private const val maintenanceDebounceMillis = 2_000L
    private const val profileAvatarInterSliceDelayMillis = 250L
    private const val profileAvatarInteractionPauseMillis = 1_500L
    private const val profileAvatarThermalPauseMillis = 30_000L
    /**
     * Start time of the last prune per wallet, recorded before the prune runs.
     */
    private val lastMaintenanceAtByWallet = linkedMapOf<String, Long>()
    /**
     * Bumped on every wallet or interest change; work carrying an older value is discarded. Starts
     * at 0, and wrap-around restarts at 1.
     */
    private var requestedGeneration: Long = 0L
    /**
     * Generation of the queued full rebuild, or null when none is queued. It is set to null while
     * a slice runs, and rebuildLatestSlice sets it again if owners remain.
     */
    private var pendingFullGeneration: Long? = null
    /**
     * Index into interest.owners where the next full-rebuild slice starts.
     */
    private var pendingFullOffset: Int = 0
    /**
     * Holds only the newest maintenance request; a later request overwrites it.
     */
    private var pendingMaintenance: Pair<String, Long>? = null
    /**
     * Counts owner refreshes taken in a row while a full rebuild waits; reset to 0 when a full
     * slice is taken.
     */
    private var consecutiveOwnerRefreshSlices: Int = 0
    /**
     * Written under the lock in install but read without the lock by the worker coroutines, hence
     * volatile.
     */
    @Volatile
    private var appContext: Context? = null
    private var started = false

    val snapshots: StateFlow<AlneMexProfileAvatarSnapshot> = mutableSnapshots.asStateFlow()

    /**
     * Stores the latest application context on every call but starts the three worker loops only
     * once. Each loop handles one signal at a time, so drainRebuildWork never overlaps itself. Its
     * delays hold back further drains, and signals sent meanwhile conflate.
     */
    fun install(context: Context) {
        synchronized(lock) {
            appContext = context.applicationContext
            if (started) return
            started = true
        }
        scope.launch { for (signal in rebuildSignals) drainRebuildWork() }
        scope.launch { for (signal in maintenanceSignals) runLatestMaintenance() }
        scope.launch {
            // Avatar change events become owner refreshes; requestOwnerRefresh ignores addresses
            // outside the merged interest.
            AlneMexProfileAvatarUpdates.events.collect { requestOwnerRefresh(it) }
        }
    }

    /**
     * Switching wallets recomputes the merged interest, restarts the full-rebuild cursor and bumps
     * the generation, so in-flight work for the old wallet is dropped. Selecting the same non-null
     * wallet again does nothing. A null selection clears queued work and interactions and
     * publishes an empty snapshot, even when null was already selected. For a real wallet, the
     * rebuild is queued but only signalled once the frame gate has released that wallet.
     */
    fun selectActiveWallet(walletAddress: String?) {
        val normalized = normalizedOwner(walletAddress).ifEmpty { null }
        val generation = synchronized(lock) {
            if (selectedWalletAddress == normalized) {
                null
            } else {
                selectedWalletAddress = normalized
                interest = mergedInterestLocked()
                pendingFullOffset = 0
                nextGenerationLocked()
            }
        }
        if (generation != null) firstOverviewFrameGate.selectWallet(normalized)
        if (normalized == null) {
            synchronized(lock) {
                pendingFullGeneration = null
                pendingFullOffset = 0
                pendingOwnerRefreshes.clear()
                consecutiveOwnerRefreshSlices = 0
                activeInteractions.clear()
            }
            mutableSnapshots.value = AlneMexProfileAvatarSnapshot()
            return
        }
        if (generation != null) enqueueFullRebuild(generation, shouldSignalForCurrentWallet())
    }

    /**
     * The captured ticket is later handed back to onFirstOverviewFrameRendered.
     */
    fun captureFirstOverviewFrameTicket(walletAddress: String?): ProfileAvatarFirstOverviewFrameGate.Ticket? =
        firstOverviewFrameGate.capture(walletAddress)

    /**
     * Does nothing for a ticket the gate rejects, or one captured for a wallet that is no longer
     * selected. Otherwise it queues a full rebuild of the current generation from offset 0, unless
     * one is already queued. That rebuild replaces the owner refreshes it would cover, and the
     * drain loop is woken.
     */
    fun onFirstOverviewFrameRendered(ticket: ProfileAvatarFirstOverviewFrameGate.Ticket?) {
        if (ticket == null || !firstOverviewFrameGate.signal(ticket)) return
        val shouldDrain = synchronized(lock) {
            // synchronized is inline, so this return exits onFirstOverviewFrameRendered entirely.
            if (selectedWalletAddress != ticket.walletAddress) return
            if (pendingFullGeneration == null) {
                pendingFullGeneration = requestedGeneration
                pendingFullOffset = 0
                pendingOwnerRefreshes.clear()
            }
            selectedWalletAddress == ticket.walletAddress &&
                (pendingFullGeneration != null || pendingOwnerRefreshes.isNotEmpty())
        }
        if (shouldDrain) rebuildSignals.trySend(Unit)
    }

    suspend fun awaitFirstOverviewFrame() {
        firstOverviewFrameGate.awaitCurrent()
    }

    /**
     * Replaces one consumer's interest; a blank consumerId throws. Owners are normalized and
     * capped at 512. Each owner's label is looked up first by its exact key, then by a normalized
     * key built from the raw labels (the first non-blank label wins), and otherwise defaults to
     * the address itself. For example, labels {" AB ": " Ann "} with owner "ab" give "Ann". An
     * identical interest changes nothing. Any other change bumps the generation and restarts the
     * full rebuild, even when the consumer belongs to a wallet other than the selected one.
     */
    fun updateInterests(
        consumerId: String,
        walletAddress: String?,
        stableOwnerAddresses: Collection<String>,
        fallbackLabels: Map<String, String>,
    ) {
        require(consumerId.isNotBlank())
        val normalizedWallet = normalizedOwner(walletAddress).ifEmpty { null }
        val owners = boundedProfileAvatarInterestOwners(stableOwnerAddresses)
            .toList()
        val normalizedLabels = LinkedHashMap<String, String>()
        fallbackLabels.forEach { (rawOwner, label) ->
            val trimmed = label.trim()
            if (trimmed.isNotEmpty()) normalizedLabels.getOrPut(normalizedOwner(rawOwner)) { trimmed }
        }
        val labels = owners.associateWithTo(LinkedHashMap()) { owner ->
            fallbackLabels[owner]?.trim().orEmpty().ifEmpty { normalizedLabels[owner] ?: owner }
        }
        val nextInterest = Interest(normalizedWallet, owners, labels)
        val generation = synchronized(lock) {
            // Data-class equality lets repeated identical updates skip the generation bump and the
            // rebuild.
            if (interestsByConsumer[consumerId] == nextInterest) return
            // Removing before re-inserting moves the consumer to the end of the insertion order,
            // which gives it priority in the merge.
            interestsByConsumer.remove(consumerId)
            interestsByConsumer[consumerId] = nextInterest
            interest = mergedInterestLocked()
            nextGenerationLocked()
        }
        enqueueFullRebuild(generation, shouldSignalForCurrentWallet())
    }

    /**
     * The consumer's interaction flag is dropped even when it had no registered interest. Only an
     * actual removal re-merges interests and restarts the full rebuild.
     */
    fun removeInterests(consumerId: String) {
        val generation = synchronized(lock) {
            activeInteractions.remove(consumerId)
            if (interestsByConsumer.remove(consumerId) == null) return
            interest = mergedInterestLocked()
            nextGenerationLocked()
        }
        enqueueFullRebuild(generation, shouldSignalForCurrentWallet())
    }

    /**
     * Blank ids are ignored. Starting an interaction only records it. The drain loop is woken only
     * when the last active interaction ends, so work deferred by the interaction pause gets a
     * fresh attempt.
     */
    fun setInteractionActive(
        consumerId: String,
        active: Boolean,
    ) {
        if (consumerId.isBlank()) return
        val shouldDrain = synchronized(lock) {
            if (active) {
                activeInteractions += consumerId
                false
            } else {
                activeInteractions.remove(consumerId) && activeInteractions.isEmpty()
            }
        }
        if (shouldDrain && shouldSignalForCurrentWallet()) rebuildSignals.trySend(Unit)
    }

    /**
     * Combines the interests of consumers registered for the selected wallet, newest first, into
     * one deduplicated owner list capped at 1024. Each label comes from the first consumer in that
     * order that supplies one. The exception is a label equal to the address itself, which a later
     * real label may replace: if the newest consumer labels "ab" as "ab" and an older one as
     * "Ann", the merge keeps "Ann". Reads lock-guarded state, so callers hold the lock.
     */
    private fun mergedInterestLocked(): Interest {
        val wallet = selectedWalletAddress
        val activeInterests = interestsByConsumer.values
            .toList()
            .asReversed()
            .filter { it.walletAddress == wallet }
        val owners = activeInterests
            .asSequence()
            .flatMap { it.owners.asSequence() }
            .distinct()
            .take(1024)
            .toList()
        val labels = linkedMapOf<String, String>()
        activeInterests.forEach { interest ->
            interest.fallbackLabels.forEach { (owner, label) ->
                if (owner in owners && (labels[owner] == null || labels[owner] == owner)) labels[owner] = label
            }
        }
        return Interest(wallet, owners, labels)
    }

    /**
     * Queues a full rebuild of the given generation from the first slice and discards owner
     * refreshes, since the full pass re-resolves every owner. With signal false, the work waits
     * until the frame gate release or another signal wakes the loop.
     */
    private fun enqueueFullRebuild(
        generation: Long,
        signal: Boolean = true,
    ) {
        synchronized(lock) {
            pendingFullGeneration = generation
            pendingFullOffset = 0
            pendingOwnerRefreshes.clear()
            consecutiveOwnerRefreshSlices = 0
        }
        if (signal) {
            rebuildSignals.trySend(Unit)
        }
    }

    /**
     * False when no wallet is selected or the frame gate has not released it yet; work queued
     * meanwhile is picked up by onFirstOverviewFrameRendered.
     */
    private fun shouldSignalForCurrentWallet(): Boolean =
        synchronized(lock) {
            val wallet = selectedWalletAddress ?: return@synchronized false
            firstOverviewFrameGate.isReleased(wallet)
        }

    @VisibleForTesting
    internal fun requestOwnerRefresh(rawOwnerAddress: String) {
        val owner = normalizedOwner(rawOwnerAddress)
        if (owner.isEmpty()) return
        val shouldDrain = synchronized(lock) {
            if (owner == interest.walletAddress || owner in interest.owners) {
                pendingOwnerRefreshes += owner
                true
            } else {
                false
            }
        }
        if (shouldDrain && shouldSignalForCurrentWallet()) rebuildSignals.trySend(Unit)
    }

    private fun nextGenerationLocked(): Long {
        // Wraps to 1 instead of overflowing, so 0 is never issued again.
        requestedGeneration = if (requestedGeneration == Long.MAX_VALUE) 1L else requestedGeneration + 1L
        return requestedGeneration
    }

    /**
     * Takes one unit of work under the lock, checks the execution gate, runs the work, and
     * re-signals itself if more remains. Nothing is taken while the frame gate holds the selected
     * wallet.
     */
    private suspend fun drainRebuildWork() {
        val work = synchronized(lock) {
            if (!firstOverviewFrameGate.isReleased(selectedWalletAddress)) return
            val owner = pendingOwnerRefreshes.firstOrNull()
            // Owner refreshes go ahead of a pending full rebuild for a bounded number of consecutive slices.
            when {
                // For example, with owners a, b and c queued and a full rebuild pending, the order
                // is a, b, a full slice (which resets the counter), then c ahead of the next
                // slice.
                owner != null && (
                    pendingFullGeneration == null ||
                        consecutiveOwnerRefreshSlices < maximumPriorityOwnerSlicesBeforeCursor
                ) -> {
                    pendingOwnerRefreshes.remove(owner)
                    consecutiveOwnerRefreshSlices += 1
                    AvatarSnapshotWork.Owner(owner, requestedGeneration)
                }
                pendingFullGeneration != null -> {
                    // Cleared while the slice runs; rebuildLatestSlice re-queues the next offset
                    // if owners remain.
                    val generation = pendingFullGeneration!!
                    val offset = pendingFullOffset
                    pendingFullGeneration = null
                    consecutiveOwnerRefreshSlices = 0
                    AvatarSnapshotWork.Full(generation, offset)
                }
                owner != null -> {
                    pendingOwnerRefreshes.remove(owner)
                    consecutiveOwnerRefreshSlices += 1
                    AvatarSnapshotWork.Owner(owner, requestedGeneration)
                }
                else -> return
            }
        }
        val context = appContext ?: return
        val gate = currentProfileAvatarExecutionGate(context)
        // When the gate blocks, the taken work is put back. The loop then waits 30 s if the
        // thermal status is moderate or worse, otherwise 1.5 s, and tries again. The wait holds
        // the drain loop.
        if (!mayRunProfileAvatarSlice(gate)) {
            restorePendingWork(work)
            delay(if (gate.thermalStatus >= android.os.PowerManager.THERMAL_STATUS_MODERATE) profileAvatarThermalPauseMillis else profileAvatarInteractionPauseMillis)
            rebuildSignals.trySend(Unit)
            return
        }
        when (work) {
            is AvatarSnapshotWork.Full -> rebuildLatestSlice(work.generation, work.offset)
            is AvatarSnapshotWork.Owner -> rebuildOwner(work.generation, work.owner)
        }
        val shouldContinue = synchronized(lock) {
            hasPendingRebuildWorkLocked()
        }
        if (shouldContinue) {
            // 250 ms between slices spaces out resolver work.
            delay(profileAvatarInterSliceDelayMillis)
            rebuildSignals.trySend(Unit)
        }
    }

    /**
     * Puts back work that the execution gate deferred, but only if its generation is still
     * current; stale work is dropped. A restored owner refresh also takes back its increment of
     * the priority counter.
     */
    private fun restorePendingWork(work: AvatarSnapshotWork) {
        synchronized(lock) {
            when (work) {
                is AvatarSnapshotWork.Full ->
                    if (work.generation == requestedGeneration) {
                        pendingFullGeneration = work.generation
                        pendingFullOffset = work.offset
                    }

                is AvatarSnapshotWork.Owner ->
                    if (work.generation == requestedGeneration) {
                        pendingOwnerRefreshes += work.owner
                        consecutiveOwnerRefreshSlices =
                            (consecutiveOwnerRefreshSlices - 1).coerceAtLeast(0)
                    }
            }
        }
    }

    private fun hasPendingRebuildWorkLocked(): Boolean =
        pendingFullGeneration != null || pendingOwnerRefreshes.isNotEmpty()

    /**
     * Resolves one slice of the merged owners and publishes a snapshot that adds the new slice to
     * the earlier remote entries still of interest, so previous avatars stay visible until their
     * slice is redone. The local profile and avatar are reloaded only on the first slice, or when
     * the published snapshot belongs to another wallet. With 20 owners, three calls cover offsets
     * 0, 8 and 16; the last is complete and requests maintenance.
     */
    private suspend fun rebuildLatestSlice(
        generation: Long,
        offset: Int,
    ) {
        val context = appContext ?: return
        val requested = synchronized(lock) {
            if (generation != requestedGeneration) return
            interest
        }
        val wallet = requested.walletAddress
        // A merged interest without a wallet publishes an empty snapshot, if it is still current.
        if (wallet == null) {
            if (isCurrent(generation, requested)) {
                mutableSnapshots.value = AlneMexProfileAvatarSnapshot()
            }
            return
        }
        val slice = profileAvatarOwnerSlice(requested.owners.toList(), offset)
        val resolver = AlneMexProfileAvatarResolver(context, wallet, true)
        val store = AlneMexProfileStore(context, wallet, true)
        val currentSnapshot = mutableSnapshots.value.takeIf { it.walletAddress == wallet }
        // Load failures become null instead of aborting the slice; later slices reuse the values
        // already published.
        val local = if (offset == 0 || currentSnapshot == null) runCatching { store.loadLocal(wallet) }.getOrNull() else currentSnapshot.localProfile
        val localAvatar = if (offset == 0 || currentSnapshot == null) runCatching { resolver.resolveLocal(wallet, local?.displayName?.takeIf(String::isNotBlank) ?: wallet, false) }.getOrNull() else currentSnapshot.localAvatar
        // A failed remote resolution still yields a placeholder avatar built from the fallback
        // label or the address.
        val remoteSlice = slice.owners.associateWithTo(linkedMapOf()) { owner ->
            runCatching {
                resolver.resolveRemote(owner, requested.fallbackLabels[owner] ?: owner, false)
            }.getOrElse {
                fallbackAvatar(owner, requested.fallbackLabels[owner] ?: owner)
            }
        }
        val previousRemote = currentSnapshot?.remoteByAddress.orEmpty()
        val retainedRemote = previousRemote.filterKeys { it in requested.owners }
        val nextSnapshot = AlneMexProfileAvatarSnapshot(
            walletAddress = wallet,
            localProfile = local,
            localAvatar = localAvatar,
            remoteByAddress = retainedRemote + remoteSlice,
        )
        // The interest may have changed during resolution; a stale result is discarded without
        // being published.
        if (!isCurrent(generation, requested)) return
        mutableSnapshots.value = nextSnapshot
        if (!slice.complete) {
            synchronized(lock) {
                // The cursor advances only if nothing changed since the check above; otherwise the
                // newer queued rebuild stands.
                if (generation == requestedGeneration && interest == requested) {
                    pendingFullGeneration = generation
                    pendingFullOffset = slice.nextOffset
                }
            }
        } else {
            requestMaintenance(wallet, generation)
        }
    }

    @VisibleForTesting
    internal suspend fun buildSnapshotAfterMigration(
        context: Context,
        walletAddress: String,
        stableOwnerAddresses: Set<String>,
        fallbackLabels: Map<String, String>,
        migrateBeforeRead: suspend () -> Unit,
    ): AlneMexProfileAvatarSnapshot {
        migrateBeforeRead()
        val resolver = AlneMexProfileAvatarResolver(context, walletAddress)
        val store = AlneMexProfileStore(context, walletAddress)
        val local = runCatching { store.loadLocal(walletAddress) }.getOrNull()
        val localAvatar = runCatching {
            resolver.resolveLocal(
                walletAddress,
                local?.displayName?.takeIf(String::isNotBlank) ?: walletAddress,
                false,
            )
        }.getOrNull()
        val remote = stableOwnerAddresses.associateWithTo(linkedMapOf()) { owner ->
            runCatching { resolver.resolveRemote(owner, fallbackLabels[owner] ?: owner, false) }
                .getOrElse { fallbackAvatar(owner, fallbackLabels[owner] ?: owner) }
        }
        return AlneMexProfileAvatarSnapshot(walletAddress, local, localAvatar, remote)
    }

    /**
     * Refreshes one entry of the published snapshot. A stale generation, or an owner no longer of
     * interest, is dropped. If the published snapshot belongs to another wallet, a full rebuild is
     * queued instead. The selected wallet's own address reloads its local profile and avatar; any
     * other owner re-resolves its remote avatar, with a placeholder on failure.
     */
    private suspend fun rebuildOwner(
        generation: Long,
        ownerAddress: String,
    ) {
        val context = appContext ?: return
        val requested = synchronized(lock) {
            if (generation != requestedGeneration) return
            interest
        }
        val wallet = requested.walletAddress ?: return
        if (ownerAddress != wallet && ownerAddress !in requested.owners) return
        val current = mutableSnapshots.value
        if (current.walletAddress != wallet) {
            // enqueueFullRebuild signals by default here, so the drain loop moves on to the full
            // pass.
            enqueueFullRebuild(generation)
            return
        }
        val resolver = AlneMexProfileAvatarResolver(context, wallet, true)
        if (ownerAddress == wallet) {
            val store = AlneMexProfileStore(context, wallet, true)
            val local = runCatching { store.loadLocal(wallet) }.getOrNull()
            val localAvatar = runCatching {
                resolver.resolveLocal(wallet, local?.displayName?.takeIf(String::isNotBlank) ?: wallet, false)
            }.getOrNull()
            if (!isCurrent(generation, requested)) return
            // Re-reads the latest snapshot after resolution and copies it, so entries written
            // meanwhile are kept.
            val latest = mutableSnapshots.value
            if (latest.walletAddress != wallet) return
            mutableSnapshots.value = latest.copy(localProfile = local, localAvatar = localAvatar)
        } else {
            val label = requested.fallbackLabels[ownerAddress]
            val remote = runCatching {
                resolver.resolveRemote(ownerAddress, label ?: ownerAddress, false)
            }.getOrElse {
                fallbackAvatar(ownerAddress, label ?: ownerAddress)
            }
            if (!isCurrent(generation, requested)) return
            val latest = mutableSnapshots.value
            if (latest.walletAddress != wallet) return
            mutableSnapshots.value =
                latest.copy(remoteByAddress = latest.remoteByAddress + (ownerAddress to remote))
        }
        requestMaintenance(wallet, generation)
    }

    /**
     * Records a maintenance request unless this wallet was pruned within the last 15 minutes; a
     * wallet never pruned counts from 0. Only the newest request is kept.
     */
    private fun requestMaintenance(
        wallet: String,
        generation: Long,
    ) {
        val shouldSignal = synchronized(lock) {
            val now = System.currentTimeMillis()
            val lastMaintenanceAt = lastMaintenanceAtByWallet[wallet] ?: 0L
            if (now - lastMaintenanceAt < maintenanceCooldownMillis) return@synchronized false
            pendingMaintenance = wallet to generation
            true
        }
        if (shouldSignal) {
            maintenanceSignals.trySend(Unit)
        }
    }

    @VisibleForTesting
    internal suspend fun runLatestMaintenance() {
        delay(maintenanceDebounceMillis)
        val task = synchronized(lock) {
            val candidate = pendingMaintenance
            pendingMaintenance = null
            candidate
        } ?: return
        val (wallet, generation) = task
        if (!isCurrentWallet(generation, wallet)) return
        val context = appContext ?: return
        val gate = currentProfileAvatarExecutionGate(context)
        if (!mayRunProfileAvatarSlice(gate)) {
            synchronized(lock) {
                if (generation == requestedGeneration && interest.walletAddress == wallet && pendingMaintenance == null) {
                    pendingMaintenance = task
                }
            }
            delay(
                if (gate.thermalStatus >= android.os.PowerManager.THERMAL_STATUS_MODERATE) {
                    profileAvatarThermalPauseMillis
                } else {
                    profileAvatarInteractionPauseMillis
                },
            )
            maintenanceSignals.trySend(Unit)
            return
        }
        val shouldRun = synchronized(lock) {
            val now = System.currentTimeMillis()
            val lastMaintenanceAt = lastMaintenanceAtByWallet[wallet] ?: 0L
            if (now - lastMaintenanceAt < maintenanceCooldownMillis) return@synchronized false
            lastMaintenanceAtByWallet[wallet] = now
            true
        }
        if (!shouldRun) return
        runCatching {
            // The lambda reports whether the request's generation and wallet are still current.
            AlneMexVisualAssetRetentionCoordinator(context, wallet).pruneUnreferencedAssets {
                isCurrentWallet(generation, wallet)
            }
        }
    }

    /**
     * Compares only the wallet, not the whole interest. Any interest change still invalidates the
     * request, because it bumps the generation.
     */
    private fun isCurrentWallet(
        generation: Long,
        walletAddress: String,
    ): Boolean = synchronized(lock) {
        generation == requestedGeneration && interest.walletAddress == walletAddress
    }

    /**
     * Interaction idle requires both that no consumer interaction is active here and that the
     * timeline registry reports idle.
     */
    private fun currentProfileAvatarExecutionGate(context: Context): ProfileAvatarExecutionGate =
        ProfileAvatarExecutionGate(
            isProfileAvatarAppForeground(),
            synchronized(lock) { activeInteractions.isEmpty() } &&
                TimelineVisualPostimagePriorityRegistry.isInteractionIdle(),
            currentProfileAvatarThermalStatus(context),
        )

    /**
     * Placeholder avatar built only from the address and label, used when resolution throws.
     */
    private fun fallbackAvatar(
        ownerAddress: String,
        label: String,
    ): AlneMexResolvedProfileAvatar =
        resolveProfileAvatarPresentation(
            AlneMexProfileAvatarResolverInput(
                ownerAddress,
                ownerAddress,
                null,
                0L,
                null,
                null,
                null,
                null,
                null,
                0L,
                label,
                false,
            ),
        )

    /**
     * True only if no generation bump has happened and the merged interest still equals the one
     * the work started from.
     */
    private fun isCurrent(
        generation: Long,
        requested: Interest,
    ): Boolean = synchronized(lock) {
        generation == requestedGeneration && interest == requested
    }

    /**
     * Compared by value, so owner order and labels both take part in equality.
     */
    private data class Interest(
        val walletAddress: String?,
        val owners: List<String>,
        val fallbackLabels: Map<String, String>,
    )

    /**
     * One queued unit for the drain loop: either a full-rebuild slice starting at an offset, or a
     * single owner refresh.
     */
    private sealed interface AvatarSnapshotWork {
        data class Full(val generation: Long, val offset: Int) : AvatarSnapshotWork
        data class Owner(val owner: String, val generation: Long) : AvatarSnapshotWork
    }
}
