/*
 * Runs the Groups Fast Feed on the device. It turns push wakes into targeted group syncs, pulls
 * group events and decrypts them into local messages, seeds the public default groups and one day
 * of public group history, and keeps the FCM push registration in step with the groups the wallet
 * belongs to. A live wake is saved as pending, then handleWakePayload calls syncGroups, which
 * drains the outbox, fetches events through GroupsFastFeedSyncer, materializes them and
 * acknowledges cursors; handleWakePayload then shows notifications and emits on the two
 * SharedFlows. Push permission is re-read through pushWorkAllowed between most slow steps, so work
 * stops soon after push is turned off. Shared state lives in this singleton: a mutex for
 * registration, one for the default-group bootstrap and one for the history bootstrap, a success
 * gate that rate-limits the bootstrap per wallet and device, and a single-flight that coalesces
 * pending-wake drains.
 */
package com.alnemex.android.groups

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.alnemex.android.R
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.SyncMarkerEntity
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.i18n.alnemexString
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.push.AlneMexFcmTokenRuntime
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletCommunicationSignature
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds process-wide state, so every caller shares the same mutexes, flows, success gate and
 * single-flight. Most entry points take a Context and switch to its applicationContext before they
 * touch the database or preferences.
 */
object GroupsFastFeedRuntime {
    private const val tag = "AlneMexGroupsFastFeed"
    private const val registrationSignaturePrefsName = "alnemex_groups_fcm_registration_signatures_v1"
    private const val registrationSignatureFreshMillis = 15 * 60 * 1_000L
    private const val pendingWakeFeedKey = "groups-fast-feed"
    private const val pendingWakeMissingWalletKey = "identity-missing"
    private const val publicAlneMexGroupId = "kg2_alnemex_group_public_v1"
    /**
     * Minimum time between successful public-default bootstraps for the same wallet and device: 15
     * × 60 × 1,000 = 900,000 ms. The success gate below applies it inside
     * bootstrapPublicDefaultsIfDue.
     */
    private const val publicDefaultsBootstrapMinIntervalMillis = 15 * 60 * 1_000L
    private const val publicAlneMexGroupRetentionMillis = 24 * 60 * 60 * 1_000L
    /**
     * Receives a group id after a wake sync has finished with push still allowed. There is no
     * replay, so ids emitted while nobody collects are lost. The 32-slot extra buffer lets tryEmit
     * return without suspending. Once the buffer is full because collectors are slow, tryEmit
     * returns false and the id is dropped.
     */
    private val mutableWakeSyncedGroupIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val wakeSyncedGroupIds: SharedFlow<String> = mutableWakeSyncedGroupIds.asSharedFlow()
    /**
     * Receives a group id whenever a wake is classified as a join request, before any notification
     * decision is made, so collectors hear about it even when no notification is shown. It buffers
     * the same way as the flow above.
     */
    private val mutableJoinRequestWakeGroupIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val joinRequestWakeGroupIds: SharedFlow<String> = mutableJoinRequestWakeGroupIds.asSharedFlow()
    /**
     * Coalesces concurrent drainPendingWakesCoalesced calls; that method shows the wallet key and
     * feed key it passes.
     */
    private val pendingWakeSingleFlight = GroupsFastFeedPendingWakeSingleFlight()
    /**
     * Serializes registerFcmToken, so only one registration at a time reads and writes the
     * signature cache in shared preferences.
     */
    private val registrationMutex = Mutex()
    /**
     * Guards the freshness check, the signing and the bootstrap in bootstrapPublicDefaultsIfDue.
     * bootstrapPublicDefaults does not take this lock.
     */
    private val publicDefaultsBootstrapMutex = Mutex()
    /**
     * Taken with tryLock in preparePublicHistoryBootstrap, so a second concurrent history
     * bootstrap returns at once instead of waiting.
     */
    private val publicHistoryBootstrapMutex = Mutex()
    /**
     * Keeps the success time per identity key. bootstrapPublicDefaultsIfDue skips the run when
     * freshAgeMillisOrNull returns an age, and stamps the gate only after a completed run.
     */
    private val publicDefaultsBootstrapSuccessGate =
        GroupsFastFeedPublicDefaultsSuccessGate(
            minIntervalMillis = publicDefaultsBootstrapMinIntervalMillis,
        )

    /**
     * Calls refresh before it reads outboundAllowed, so each check reads the gate right after a
     * refresh. Callers repeat this check between slow steps because push permission can change
     * while a sync is running.
     */
    internal fun pushWorkAllowed(context: Context): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(context.applicationContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    /**
     * Reads ANDROID_ID and hands it straight to stableDeviceIdFromAndroidId. Only the hashed form
     * built there is returned.
     */
    fun stableDeviceId(context: Context): String =
        stableDeviceIdFromAndroidId(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        )

    /**
     * Trims the id and falls back to "unknown" when it is null or blank. It then keeps the first
     * 24 characters of sha256Hex and adds the prefix "android:", which gives a 32-character id.
     * The mapping is deterministic: the same input always yields the same id, and every null or
     * blank id yields one shared value.
     */
    internal fun stableDeviceIdFromAndroidId(androidId: String?): String {
        val raw = androidId?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown"
        return "android:${sha256Hex(raw).take(24)}"
    }

    /**
     * Runs the public-default bootstrap at once for the stored wallet. Unlike
     * bootstrapPublicDefaultsIfDue, it has no rate limit, takes no mutex and records no success.
     * It returns a skipped result when the feature is off or no signed sync identity can be built.
     */
    suspend fun bootstrapPublicDefaults(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "feature_disabled",
            )
        }
        val appContext = context.applicationContext
        val db = AlneMexDatabaseProvider.get(appContext)
        val walletRepository = WalletRepository(appContext, db)
        val identity = syncIdentity(appContext, walletRepository)
            ?: return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "identity_missing",
            )
        return bootstrapPublicDefaultsForIdentity(appContext, db, identity, reason, client)
    }

    private const val TAG = "AlneMexGroupsFastFeed"

    // Bootstraps the public default groups for a sync identity and records their local state.
    private suspend fun bootstrapPublicDefaultsForIdentity(
        appContext: Context,
        database: AlneMexDatabase,
        identity: GroupsFastFeedSyncIdentity,
        reason: String,
        client: GroupsFastFeedNetworking,
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        // Fetches the default groups with the signed identity. Any failure is first passed to
        // throwIfGroupsFastFeedCancellation. If that call returns, the failure is logged with its
        // message cut to 180 characters and the bootstrap reports request_failed, which
        // bootstrapPublicDefaultsIfDue does not record as a success.
        val groups = runCatching {
            client.publicDefaults(
                GroupsFastFeedPublicDefaultsRequest(
                    identity.wallet,
                    identity.deviceId,
                    identity.signature,
                ),
            )
        }.onFailure { error ->
            throwIfGroupsFastFeedCancellation(error)
            Log.w(TAG, "Failed to load Groups Fast Feed public defaults reason=$reason", error)
            log(
                appContext,
                "groups_fast_feed_public_defaults_failed",
                level = "WARN",
                details = "reason=$reason; ${error.message.orEmpty().take(180)}",
            )
        }.getOrNull() ?: return GroupsFastFeedPublicDefaultsBootstrapResult(
            skippedReason = "request_failed",
        )

        // An empty list counts as a completed run, so the success gate is still stamped and later
        // calls within the interval are skipped. Nothing is pruned in this case.
        if (groups.isEmpty()) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "empty",
                completedSuccessfully = true,
            )
        }

        // All three stores wrap the same database instance, so each group's cursor, joined state,
        // epoch key, conversation and participants land in one place.
        val groupRepository = GroupRepository(database)
        val localRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(SyncStateRepository(database), database),
        )
        val epochKeys = AlneMexGroupsV2EpochKeyStore(SyncStateRepository(database), database.groupV2EpochKeyDao())
        var groupsBootstrapped = 0
        // Groups are handled one at a time. If any repository call throws, the groups already
        // handled stay stored, the exception propagates and no success is recorded.
        groups.forEach { group ->
            val groupId = group.groupId.trim()
            val title = group.title.trim()
            // The owner address is lowercased with Locale.US, so mixed-case input is stored in a
            // single form.
            val ownerWallet = group.ownerWallet.trim().lowercase(Locale.US)
            // A group the user archived locally is left untouched, so a bootstrap never revives
            // it. This check uses the trimmed id and runs before the blank-field check.
            if (groupRepository.getGroup(groupId)?.isArchived == true) return@forEach
            if (groupId.isBlank() || title.isBlank() || ownerWallet.isBlank()) return@forEach

            val updatedAt = System.currentTimeMillis()
            // For ordinary defaults the cursor starts at the server's latestSeq, so syncing
            // resumes after it. The support group starts at 0 so its whole history is fetched. By
            // the method's name, a cursor that already exists is kept.
            localRepository.initializeCursorAtLatestIfMissing(
                groupId = groupId,
                latestSeq = if (AlneMexSupportGroupPresentationPolicy.matches(groupId)) 0 else group.latestSeq,
                nowMillis = updatedAt,
            )
            localRepository.storeJoinedGroup(
                groupId = groupId,
                title = title,
                ownerWallet = ownerWallet,
                requestId = group.createdEventId,
                memberCountHint = publicDefaultMemberCountHintForLocalState(group.memberCountHint),
                nowMillis = updatedAt,
            )
            // The same epoch key is written to the epoch key store, which syncGroups reads when
            // decrypting message bodies, and also to the local fast-feed state.
            val epochKey = AlneMexGroupsV2EpochKey(
                groupId = groupId,
                epochId = group.epochId,
                membershipVersion = group.membershipVersion,
                keyBase64Url = group.epochKeyBase64Url,
                createdAtMillis = group.createdAtMillis,
            )
            epochKeys.upsert(epochKey)
            localRepository.storeEpochKey(
                groupId = groupId,
                epochKey = epochKey,
                nowMillis = updatedAt,
            )
            // Uses the server creation time when it is positive and the local time otherwise. For
            // example, createdAtMillis 0 gives nowMillis = updatedAt.
            groupRepository.createFastLocalGroup(
                groupId = groupId,
                name = title,
                ownerAddress = ownerWallet,
                eventId = group.createdEventId,
                nowMillis = group.createdAtMillis.takeIf { it > 0L } ?: updatedAt,
            )
            // Records the owner, with the owner domain as the alias hint, and then the current
            // wallet as joined participants. The joined lookups in handleWakePayload read these
            // rows.
            groupRepository.ensureJoinedParticipant(
                groupId = groupId,
                address = ownerWallet,
                role = "owner",
                aliasHint = group.ownerDomain,
                nowMillis = updatedAt,
            )
            groupRepository.ensureJoinedParticipant(
                groupId = groupId,
                address = identity.wallet,
                nowMillis = updatedAt,
            )
            // Counts only the groups that passed both skip checks; the result and the log report
            // this number.
            groupsBootstrapped += 1
        }
        // Pruning runs after every non-empty response and trims the public group to its one-day
        // window, even when no group was added.
        prunePublicAlneMexGroupHistory(database, System.currentTimeMillis())
        log(
            appContext,
            "groups_fast_feed_public_defaults_bootstrapped",
            details = "reason=$reason; groups=$groupsBootstrapped",
        )
        return GroupsFastFeedPublicDefaultsBootstrapResult(
            bootstrappedGroups = groupsBootstrapped,
            completedSuccessfully = true,
        )
    }


    /**
     * Rate-limited variant used by syncKnownGroups and registerFcmToken. The binding and device id
     * are read before locking, so a missing binding never takes the mutex. The freshness check,
     * the signing and the bootstrap then run under publicDefaultsBootstrapMutex, so two callers
     * for the same identity cannot both pass the check before one of them records success.
     */
    internal suspend fun bootstrapPublicDefaultsIfDue(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "feature_disabled",
            )
        }
        val app = context.applicationContext
        val database = AlneMexDatabaseProvider.get(app)
        val walletRepository = WalletRepository(app, database)
        val account0Binding = walletRepository.walletV2GroupAccount0Binding()
            ?: return GroupsFastFeedPublicDefaultsBootstrapResult(skippedReason = "identity_missing")
        val deviceId = stableDeviceId(app)
        val identityKey = publicDefaultsBootstrapIdentityKey(
            walletAddress = account0Binding.address,
            deviceId = deviceId,
        )

        // withLock is inline, so the return inside the let block below leaves this function
        // directly, and the lock is still released.
        return publicDefaultsBootstrapMutex.withLock {
            publicDefaultsBootstrapSuccessGate.freshAgeMillisOrNull(
                identityKey = identityKey,
                nowMillis = System.currentTimeMillis(),
            )?.let { ageMillis ->
                log(
                    app,
                    "groups_fast_feed_public_defaults_skipped_recent",
                    details = "reason=$reason; ageMillis=$ageMillis",
                )
                return GroupsFastFeedPublicDefaultsBootstrapResult(
                    skippedReason = "recent",
                )
            }

            // The identity is signed only after the freshness check, so a skipped call never asks
            // the wallet for a signature.
            val identity = syncIdentityForAccount0Binding(
                account0Binding,
                deviceId,
            ) { signaturePreimage ->
                walletRepository.signWalletV2GroupRawUtf8(
                    signaturePreimage,
                    account0Binding.route,
                )
            } ?: return GroupsFastFeedPublicDefaultsBootstrapResult(skippedReason = "identity_missing")

            bootstrapPublicDefaultsForIdentity(
                appContext = app,
                database = database,
                identity = identity,
                reason = reason,
                client = client,
            ).also { result ->
                if (result.completedSuccessfully) {
                    publicDefaultsBootstrapSuccessGate.recordSuccess(
                        identityKey = identityKey,
                        nowMillis = System.currentTimeMillis(),
                    )
                }
            }
        }
    }

    /**
     * Builds the gate key from the lowercased wallet and the trimmed device id. For example, "
     * 0xAbC " with "android:1f" becomes "0xabc|android:1f", so case or padding differences map to
     * one entry.
     */
    private fun publicDefaultsBootstrapIdentityKey(
        walletAddress: String,
        deviceId: String,
    ): String {
        return "${walletAddress.trim().lowercase(Locale.US)}|${deviceId.trim()}"
    }

    /**
     * Entry point for a push data map. A map that GroupsFastFeedWakePayload.fromData does not
     * accept returns handled=false. Otherwise the wake is persisted before syncing, and a failed
     * or retained sync schedules GroupsFastFeedWakeWorker.
     */
    suspend fun handleWake(
        context: Context,
        data: Map<String, String>,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedWakeSyncResult {
        val payload = GroupsFastFeedWakePayload.fromData(data)
            ?: return GroupsFastFeedWakeSyncResult(
                handled = false,
                skippedReason = "not_group_wake",
            )
        return handleWakePayload(
            context = context,
            wake = payload,
            client = client,
            persistBeforeSync = true,
            scheduleRetry = true,
        )
    }

    /**
     * Replays every stored wake without saving it again and without scheduling retries. It returns
     * how many wakes remain: each one whose skip reason shouldRetainPendingWake keeps, plus every
     * wake not yet attempted once push is refused. Example: with 5 pending wakes, push refused
     * before the third, and one of the first two returning request_failed, the result is 1 + 3 =
     * 4.
     */
    internal suspend fun syncPendingWakes(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        val app = context.applicationContext
        val pending = GroupsFastFeedPendingWakeStore.list(app)
        if (pending.isEmpty()) return 0

        var processedCount = 0
        var remainingCount = 0
        for (wake in pending) {
            if (!pushWorkAllowed(app)) {
                // Everything not yet attempted stays pending.
                remainingCount += pending.size - processedCount
                break
            }
            val result = handleWakePayload(
                context = app,
                wake = wake,
                client = client,
                persistBeforeSync = false,
                scheduleRetry = false,
            )
            processedCount += 1
            // This only counts wakes; any removal from the store happens inside handleWakePayload.
            if (shouldRetainPendingWake(result.skippedReason)) {
                remainingCount += 1
            }
        }
        log(app, "groups_fast_feed_pending_wakes_synced", details = "reason=$reason; attempted=${pending.size}; pending=$remainingCount")
        return remainingCount
    }


    /**
     * Drains pending wakes through the single-flight. The key is the trimmed, lowercased stored
     * wallet address, or "identity-missing" when there is none, together with "groups-fast-feed".
     * Judging by its log message, a caller that arrives while a drain for the same key is running
     * triggers the logging callback. When push is refused, nothing runs and the full pending count
     * is returned.
     */
    suspend fun drainPendingWakesCoalesced(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        val app = context.applicationContext
        if (!pushWorkAllowed(app)) {
            return GroupsFastFeedPendingWakeStore.list(app).size
        }
        val database = AlneMexDatabaseProvider.get(app)
        val identityAddress = WalletRepository(app, database)
            .loadStoredWallet()
            ?.address
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotEmpty() }
            ?: "identity-missing"
        return pendingWakeSingleFlight.run(
            identityAddress,
            "groups-fast-feed",
            {
                Log.i("AlneMexGroupsFastFeed", "Groups pending wake drain joined active flight reason=$reason")
            },
        ) {
            syncPendingWakes(
                context = app,
                reason = reason,
                client = client,
            )
        }
    }



    /**
     * Shared body for live and replayed wakes, and the order of its steps matters. Membership and
     * whether the event is already stored are read before the sync, so later work reacts only to a
     * membership change or a newly arrived message. Requester-status notifications are shown
     * before the sync, so they appear even if the sync fails. The pending wake leaves the store
     * only after a sync whose skip reason is not retained.
     */
    private suspend fun handleWakePayload(
        context: Context,
        wake: GroupsFastFeedWakePayload,
        client: GroupsFastFeedNetworking,
        persistBeforeSync: Boolean,
        scheduleRetry: Boolean
    ): GroupsFastFeedWakeSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            log(context, "groups_fast_feed_wake_skipped_disabled", wake)
            return GroupsFastFeedWakeSyncResult(handled = true, skippedReason = "feature_disabled")
        }
        val appContext = context.applicationContext
        // Live wakes are stored before any network work, so a process killed mid-sync leaves the
        // wake for syncPendingWakes. Replayed wakes are already in the store. With the feature
        // disabled, the method returns before this point and nothing is saved.
        if (persistBeforeSync) {
            GroupsFastFeedPendingWakeStore.save(appContext, wake)
        }
        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(handled = true, skippedReason = "push_disabled")
        }
        // The wire kind wins. The support sync hint decides the kind only when fromWire returns
        // null, and the kind may still end up null.
        val normalizedKind = wake.notificationKind?.trim()?.lowercase(Locale.US)
        val kind = GroupsFastFeedWakeNotificationPolicy.fromWire(normalizedKind)
            ?: GroupsFastFeedWakeNotificationPolicy.fromSupportSyncHint(wake.supportSyncHint)
        val joinRequestWake = isJoinRequestWake(wake)
        val database = AlneMexDatabaseProvider.get(appContext)
        // When there is no account-0 binding, the address is empty. Both membership checks are
        // then false, and applyRequesterStatus returns at once.
        val walletAddress = WalletRepository(appContext, database)
            .walletV2GroupAccount0Binding()
            ?.address
            .orEmpty()

        // Membership before the sync, used to detect a join that happened through this wake.
        val wasJoinedBeforeSync = walletAddress.isNotBlank() &&
            database.groupParticipantDao().getForAddressNoCase(wake.groupId, walletAddress)
                ?.state
                ?.equals("joined", ignoreCase = true) == true

        // A blank event id counts as absent, which rules out the message-notification branch at
        // the end. The lookup tries the id both as a transaction id and as a message id, so a
        // message already stored under either one is never notified again.
        val eventId = wake.eventId?.trim()?.takeIf { it.isNotEmpty() }
        val alreadyStored = eventId != null && (
            database.groupMessageDao().getByGroupTxId(wake.groupId, eventId) != null ||
                database.groupMessageDao().getByGroupMessageId(wake.groupId, eventId) != null
            )

        // Name order: the wake's own name, then a non-blank local conversation name, then the
        // localized default. canonicalGroupName may replace this name for some group ids; when it
        // returns null, the fallback stays.
        val fallbackGroupName = wake.groupName
            ?: database.groupConversationDao().get(wake.groupId)?.name?.takeIf { it.isNotBlank() }
            ?: appContext.alnemexString(R.string.notification_group_default_name)
        val groupName = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, fallbackGroupName)
            ?: fallbackGroupName

        // Requester-status kinds are shown before the sync. The actor is a shortened address or
        // "AlneMex", and the notification gets an event id from
        // GroupsFastFeedWakeNotificationPolicy.stableEventId.
        if (kind != null && kind.isRequesterStatus() && pushWorkAllowed(appContext)) {
            GroupLocalNotificationPresenter.showRequesterStatus(
                appContext,
                kind,
                wake.groupId,
                groupName,
                wake.actorWallet?.let { compactWakeAddress(it) } ?: "AlneMex",
                GroupsFastFeedWakeNotificationPolicy.stableEventId(wake, kind)
            )
        }

        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(handled = true, skippedReason = "push_disabled")
        }

        // The sync is wrapped so that a failure is logged and answered with request_failed, which
        // keeps the wake pending. Only a live wake also enqueues the retry worker, and only while
        // push is still allowed.
        val syncOutcome = runCatching {
            syncGroups(
                context = appContext,
                groupIds = listOf(wake.groupId),
                reason = "wake",
                client = client
            )
        }
        val failure = syncOutcome.exceptionOrNull()
        if (failure != null) {
            throwIfGroupsFastFeedCancellation(failure)
            Log.w(TAG, "Failed to sync Groups Fast Feed wake group=${wake.groupId}", failure)
            log(
                appContext,
                "groups_fast_feed_wake_sync_failed",
                wake,
                failure.message.orEmpty().take(180),
                "WARN"
            )
            if (scheduleRetry && pushWorkAllowed(appContext)) {
                GroupsFastFeedWakeWorker.enqueue(appContext, "wake_failed")
            }
            return GroupsFastFeedWakeSyncResult(handled = true, skippedReason = "request_failed")
        }

        val result = syncOutcome.getOrThrow()
        // The top-level skip reason wins over the summary's. A retained reason keeps the wake in
        // the store and, for live wakes, queues a retry labelled with that reason. Any other
        // reason, including null after a full sync, removes the wake unless, judged by the
        // method's name, the stored copy is newer.
        val skippedReason = result.skippedReason ?: result.summary.skippedReason
        if (shouldRetainPendingWake(skippedReason)) {
            if (scheduleRetry && pushWorkAllowed(appContext)) {
                GroupsFastFeedWakeWorker.enqueue(appContext, skippedReason ?: "wake_skipped")
            }
        } else {
            GroupsFastFeedPendingWakeStore.removeIfNotNewer(appContext, wake)
        }
        // If push was turned off during the sync, the result comes back without notifications or a
        // flow emission. A retained reason is passed through; any other reason becomes
        // push_disabled_after_terminal_sync, which shouldRetainPendingWake does not keep.
        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(
                true,
                result.summary,
                if (shouldRetainPendingWake(skippedReason)) skippedReason else "push_disabled_after_terminal_sync"
            )
        }

        log(
            appContext,
            "groups_fast_feed_wake_synced",
            wake,
            "requested=${result.summary.requestedGroups}" +
                "; fetched=${result.summary.fetchedEvents}" +
                "; stored=${result.summary.storedEvents}" +
                "; materialized=${result.materialized.materializedEvents}" +
                "; blocked=${result.materialized.blockedEvents}" +
                "; failed=${result.materialized.failedEvents}" +
                "; pendingAck=${result.summary.pendingAckGroups}" +
                "; hasMore=${result.summary.hasMore}" +
                "; skipped=${result.summary.skippedReason.orEmpty()}"
        )
        // Runs after the sync and before the after-sync membership read, so an accept applied here
        // counts towards isJoinedAfterSync.
        applyRequesterStatus(database, walletAddress, wake, kind)

        val isJoinedAfterSync = walletAddress.isNotBlank() &&
            database.groupParticipantDao().getForAddressNoCase(wake.groupId, walletAddress)
                ?.state
                ?.equals("joined", ignoreCase = true) == true

        // A change in either direction, joining or leaving, re-registers FCM with the current
        // eligible groups. If the refresh does not report registered,
        // AlneMexPushRegistrationRefreshWorker is queued. A fresh-cache skip counts as registered.
        if (shouldRefreshRegistrationAfterMembershipTransition(wasJoinedBeforeSync, isJoinedAfterSync)) {
            if (!pushWorkAllowed(appContext)) {
                return GroupsFastFeedWakeSyncResult(true, result.summary, "push_disabled_after_terminal_sync")
            }
            val registration = refreshFcmRegistration(appContext, client)
            log(
                appContext,
                "groups_fast_feed_join_registration_refreshed",
                wake,
                "registered=${registration.registered}; groups=${registration.groupCount}" +
                    "; skipped=${registration.skippedReason.orEmpty()}"
            )
            if (!registration.registered && pushWorkAllowed(appContext)) {
                AlneMexPushRegistrationRefreshWorker.enqueue(appContext, "group_membership_joined_wake", true)
            }
        }

        if (!pushWorkAllowed(appContext)) {
            return GroupsFastFeedWakeSyncResult(true, result.summary, "push_disabled_after_terminal_sync")
        }
        // Emitted only after every push check has passed, so collectors see only groups whose wake
        // sync completed with push allowed.
        mutableWakeSyncedGroupIds.tryEmit(wake.groupId)

        // At most one of three branches runs, tested in this order: member joined, join request,
        // ordinary message. A JoinRequest kind, or any signal from isJoinRequestWake, takes the
        // second branch even when the kind is null.
        if (kind == GroupsFastFeedWakeNotificationKind.MemberJoined) {
            GroupLocalNotificationPresenter.showMemberJoined(
                appContext,
                wake.groupId,
                groupName,
                wake.actorWallet?.let { compactWakeAddress(it) } ?: "AlneMex",
                GroupsFastFeedWakeNotificationPolicy.stableEventId(wake, kind)
            )
        } else if (kind == GroupsFastFeedWakeNotificationKind.JoinRequest || joinRequestWake) {
            log(appContext, "groups_fast_feed_join_request_wake_received", wake)
            mutableJoinRequestWakeGroupIds.tryEmit(wake.groupId)
            // Join requests are only shown to wallets that were already members before the sync.
            val conversation = database.groupConversationDao().get(wake.groupId)
                ?.takeIf { wasJoinedBeforeSync }
            if (conversation != null) {
                val conversationName = conversation.name?.takeIf { it.isNotBlank() } ?: groupName
                GroupLocalNotificationPresenter.showJoinRequest(
                    appContext,
                    wake.groupId,
                    AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, conversationName)
                        ?: groupName,
                    GroupsFastFeedWakeNotificationPolicy.stableEventId(
                        wake,
                        GroupsFastFeedWakeNotificationKind.JoinRequest
                    )
                )
            }
        } else if (
            GroupsFastFeedWakeNotificationPolicy.shouldAttemptMessagePresentation(wake, kind, normalizedKind) &&
            wasJoinedBeforeSync &&
            !alreadyStored &&
            GroupNotificationPreferencesStore(appContext).isEnabled(wake.groupId) &&
            eventId != null
        ) {
            // This branch needs membership before the sync, an event not stored before it,
            // notifications enabled for the group and a non-blank event id. The message is looked
            // up again after the sync. It is shown only when it is inbound and not a system
            // message and a local conversation exists; a blank conversation name falls back to the
            // group id.
            val message = database.groupMessageDao().getByGroupTxId(wake.groupId, eventId)
                ?: database.groupMessageDao().getByGroupMessageId(wake.groupId, eventId)
            val conversation = database.groupConversationDao().get(wake.groupId)
            if (message != null && conversation != null && !message.isSystem &&
                message.direction.equals("inbound", ignoreCase = true)
            ) {
                val conversationName = conversation.name?.takeIf { it.isNotBlank() } ?: wake.groupId
                GroupLocalNotificationPresenter.showMessage(
                    appContext,
                    wake.groupId,
                    AlneMexSupportGroupPresentationPolicy.canonicalGroupName(wake.groupId, conversationName)
                        ?: wake.groupId,
                    message
                )
            }
        }

        // Returns the same skip reason that decided whether the wake stays in the store, so
        // syncPendingWakes decides retention the same way.
        return GroupsFastFeedWakeSyncResult(true, result.summary, skippedReason)
    }

    /**
     * Lists the reasons that mean the wake was not served. Every other reason is final, including
     * null, feature_disabled and push_disabled_after_terminal_sync; for example, "no_groups"
     * returns false.
     */
    internal fun shouldRetainPendingWake(skippedReason: String?): Boolean =
        when (skippedReason) {
            "request_failed",
            "sync_failed",
            "push_disabled",
            "identity_missing",
            -> true
            else -> false
        }

    /**
     * Mirrors an accept or a reject into local group state. The timestamp is the later of the
     * wake's creation time and the clock: a wake stamped 2,000 on a device reading 1,000 uses
     * 2,000, and a missing creation time counts as 0. An accept is applied only when a current
     * epoch key for the group exists; a rejection needs none.
     */
    private suspend fun applyRequesterStatus(
        database: AlneMexDatabase,
        walletAddress: String,
        wake: GroupsFastFeedWakePayload,
        kind: GroupsFastFeedWakeNotificationKind?,
    ) {
        val account = walletAddress.trim().lowercase(Locale.US)
        if (account.isEmpty()) return
        val now = maxOf(wake.createdAtMillis ?: 0L, System.currentTimeMillis())
        val groups = GroupRepository(database)
        when (kind) {
            GroupsFastFeedWakeNotificationKind.JoinRequestAccepted,
            GroupsFastFeedWakeNotificationKind.PublicJoinAccepted,
            -> {
                val epochKeys = AlneMexGroupsV2EpochKeyStore(
                    SyncStateRepository(database),
                    database.groupV2EpochKeyDao(),
                )
                if (epochKeys.currentKey(wake.groupId) != null) {
                    groups.acceptInvite(wake.groupId, account, now)
                }
            }
            GroupsFastFeedWakeNotificationKind.JoinRequestRejected ->
                groups.declineInvite(wake.groupId, account, now)
            else -> Unit
        }
    }

    /**
     * True if any of three signals holds: the kind join_request in any case, the
     * JoinRequestsChanged hint, or an event id that starts with gjr_ after trimming and
     * lowercasing, so " GJR_12 " qualifies.
     */
    internal fun isJoinRequestWake(wake: GroupsFastFeedWakePayload): Boolean =
        wake.notificationKind?.trim()?.equals("join_request", ignoreCase = true) == true ||
            wake.supportSyncHint == AlneMexSupportSyncHint.JoinRequestsChanged ||
            wake.eventId?.trim()?.lowercase(Locale.ROOT)?.startsWith("gjr_") == true

    /**
     * Shortens long addresses for notification text. Up to 24 characters are kept as they are. A
     * 42-character address becomes its first 12 characters, "..." and its last 8, 23 characters in
     * all.
     */
    private fun compactWakeAddress(address: String): String {
        val clean = address.trim()
        return if (clean.length <= 24) clean else "${clean.take(12)}...${clean.takeLast(8)}"
    }

    /**
     * Burst sync of one open group. A blank id returns no_group without logging. A burstAttempts
     * value below 1 is raised to 1, and each attempt gets a reason suffix such as open_attempt_2.
     * syncGroups uses the wait timeout only because exactly one group is passed. The result of the
     * last attempt is returned.
     */
    suspend fun syncVisibleGroup(
        context: Context,
        groupId: String,
        reason: String,
        burstAttempts: Int = 3,
        waitTimeoutMillis: Long? = null,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedForegroundSyncResult {
        val cleanGroupId = groupId.trim()
        if (cleanGroupId.isEmpty()) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_group")
        }

        var last: GroupsFastFeedForegroundSyncResult = GroupsFastFeedForegroundSyncResult(
            skippedReason = "not_started",
        )
        val attempts = burstAttempts.coerceAtLeast(1)
        for (index in 0 until attempts) {
            if (index > 0) {
                // Pause between burst attempts; only the first attempt uses the wait timeout.
                delay(450L)
            }
            last = syncGroups(
                context = context,
                groupIds = listOf(cleanGroupId),
                reason = "${reason}_attempt_${index + 1}",
                visibleWaitTimeoutMillis = if (index == 0) waitTimeoutMillis else null,
                client = client,
            )
            // Keep bursting only while an attempt made progress without being skipped.
            if (
                last.skippedReason != null ||
                last.summary.skippedReason != null ||
                (
                    last.summary.fetchedEvents == 0 &&
                        last.materialized.materializedEvents == 0 &&
                        !last.summary.hasMore
                    )
            ) {
                // Example: an attempt that fetches 0, materializes 0 and has hasMore false ends
                // the burst. An attempt with hasMore true goes on after the 450 ms pause, even
                // when it fetched nothing.
                break
            }
        }
        // The group id is cut to 32 characters in the log, and the top-level skip reason is
        // preferred over the summary's.
        log(
            context.applicationContext,
            "groups_fast_feed_visible_sync_done",
            details = "reason=$reason; group=${cleanGroupId.take(32)}; requested=${last.summary.requestedGroups}; fetched=${last.summary.fetchedEvents}; stored=${last.summary.storedEvents}; scanned=${last.materialized.scannedEvents}; materialized=${last.materialized.materializedEvents}; blocked=${last.materialized.blockedEvents}; failed=${last.materialized.failedEvents}; pendingAck=${last.summary.pendingAckGroups}; hasMore=${last.summary.hasMore}; skipped=${last.skippedReason ?: last.summary.skippedReason ?: ""}",
        )
        return last
    }

    private const val FOREGROUND_SYNC_BETWEEN_ATTEMPTS_DELAY_MS = 450L
    private const val PUBLIC_HISTORY_BOOTSTRAP_MARKER_SOURCE_PREFIX = "groups_fast_feed_public_history_v12"

    /**
     * Burst sync of every group that matters to the wallet. With a bound wallet, it first runs the
     * rate-limited public-default bootstrap and ignores its result. It then syncs the
     * push-eligible groups, the groups waiting for materialization and the groups with outbound
     * join requests. Without a bound wallet it uses all active groups. Unlike syncVisibleGroup, it
     * has no default client.
     */
    suspend fun syncKnownGroups(
        context: Context,
        reason: String,
        burstAttempts: Int,
        client: GroupsFastFeedNetworking,
    ): GroupsFastFeedForegroundSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "feature_disabled")
        }

        val appContext = context.applicationContext
        val database = AlneMexDatabaseProvider.get(appContext)
        val binding = WalletRepository(appContext, database).walletV2GroupAccount0Binding()
        val walletAddress = binding?.address.orEmpty()
        if (walletAddress.isNotEmpty()) {
            bootstrapPublicDefaultsIfDue(appContext, "${reason}_public_defaults", client)
        }
        val groupIds = if (walletAddress.isEmpty()) {
            activeGroupIds(database)
        } else {
            foregroundSyncGroupIds(database, walletAddress)
        }
        if (groupIds.isEmpty()) {
            log(appContext, "groups_fast_feed_known_sync_skipped_no_groups", details = "reason=$reason")
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_groups")
        }

        var lastResult = GroupsFastFeedForegroundSyncResult(skippedReason = "not_started")
        val attempts = maxOf(burstAttempts, 1)
        // Stop the burst early once an attempt is skipped or brings nothing new.
        for (index in 0 until attempts) {
            lastResult = syncGroups(appContext, groupIds, "${reason}_attempt_${index + 1}", client = client)
            if (lastResult.skippedReason != null || lastResult.summary.skippedReason != null) {
                break
            }
            val nothingMoved = lastResult.summary.fetchedEvents == 0 &&
                lastResult.materialized.materializedEvents == 0 &&
                !lastResult.summary.hasMore
            if (nothingMoved) {
                break
            }
            // The pause happens only between attempts and never after the last one, so 3 attempts
            // wait at most twice for 450 ms.
            if (index + 1 < attempts) delay(FOREGROUND_SYNC_BETWEEN_ATTEMPTS_DELAY_MS)
        }

        log(
            appContext,
            "groups_fast_feed_known_sync_done",
            details = "reason=$reason; groups=${groupIds.size}; requested=${lastResult.summary.requestedGroups}; " +
                "fetched=${lastResult.summary.fetchedEvents}; stored=${lastResult.summary.storedEvents}; " +
                "scanned=${lastResult.materialized.scannedEvents}; materialized=${lastResult.materialized.materializedEvents}; " +
                "blocked=${lastResult.materialized.blockedEvents}; failed=${lastResult.materialized.failedEvents}; " +
                "pendingAck=${lastResult.summary.pendingAckGroups}; hasMore=${lastResult.summary.hasMore}; " +
                "skipped=${lastResult.skippedReason ?: lastResult.summary.skippedReason.orEmpty()}",
        )
        return lastResult
    }

    /**
     * Builds one marker key per wallet, device and group. The three values are trimmed, lowercased
     * with Locale.US, joined with | and hashed, and the first 32 characters are kept; the key is
     * the prefix, a colon and that fingerprint. Changing the prefix constant leaves every stored
     * marker unread, so all history bootstraps start again.
     */
    private fun publicHistoryMarkerSource(
        wallet: String,
        deviceId: String,
        groupId: String,
    ): String {
        val fingerprint = sha256Hex(
            listOf(wallet, deviceId, groupId)
                .joinToString(separator = "|") { it.trim().lowercase(Locale.US) },
        ).take(32)
        return "${PUBLIC_HISTORY_BOOTSTRAP_MARKER_SOURCE_PREFIX}:$fingerprint"
    }

    /**
     * Upserts the marker, reads it back and returns true only when the stored row equals what was
     * written, compared by data class equality. Callers treat false as a partial run, not as an
     * error.
     */
    private suspend fun persistPublicHistoryMarker(
        database: AlneMexDatabase,
        source: String,
        marker: PublicHistoryBootstrapMarker,
        nowMs: Long,
    ): Boolean {
        val entity = SyncMarkerEntity(
            source = source,
            cursor = marker.cursor,
            updatedAtMillis = nowMs,
        )
        database.syncMarkerDao().upsert(entity)
        return database.syncMarkerDao().get(source) == entity
    }


    /**
     * Phase one of the public-history backfill for the public groups among groupIds. Each group's
     * marker decides what happens. Done is skipped. Fetched becomes a finalization candidate with
     * no network work. Otherwise a backfill resumes from the stored afterSeq and targetSeq.
     * Fetched and stored counts are summed, and any unfinished group sets hasMore.
     */
    private suspend fun preparePublicHistoryBootstrap(
        database: AlneMexDatabase,
        groupIds: List<String>,
        identity: GroupsFastFeedSyncIdentity,
        syncer: GroupsFastFeedSyncer,
        nowMillis: Long,
    ): PublicHistoryBootstrapPreparation {
        // Another bootstrap is already running; report the result as partial instead of waiting.
        if (!publicHistoryBootstrapMutex.tryLock()) {
            return PublicHistoryBootstrapPreparation(hasMore = true)
        }
        try {
            val candidates = LinkedHashMap<String, PublicHistoryBootstrapCandidate>()
            var fetchedEvents = 0
            var storedEvents = 0
            var partial = false
            val publicGroupIds = groupIds.filter { GroupsFastFeedRetentionPolicy.isPublicGroup(it) }
            for (rawGroupId in publicGroupIds) {
                val groupId = rawGroupId.trim()
                val source = publicHistoryMarkerSource(identity.wallet, identity.deviceId, groupId)
                try {
                    // A missing or malformed cursor parses to null and is treated as a fresh
                    // start.
                    val marker = PublicHistoryBootstrapMarker.parse(database.syncMarkerDao().get(source)?.cursor)
                    if (marker?.phase == PublicHistoryBootstrapPhase.Done) continue
                    if (marker != null && marker.phase == PublicHistoryBootstrapPhase.Fetched) {
                        candidates[groupId] = PublicHistoryBootstrapCandidate(source, marker)
                        continue
                    }
                    // Without a stored marker, backfill covers the last day.
                    val cutoffMillis = marker?.cutoffMillis
                        ?: (nowMillis - 24L * 60L * 60L * 1_000L).coerceAtLeast(0L)
                    // A stored cutoff is reused, so the window does not slide forward between
                    // runs. On a fresh start, nowMillis 90,000,000 gives a cutoff of 3,600,000,
                    // and anything below one day gives 0. targetSeq is null on a fresh start; the
                    // targetSeq the syncer returns is then saved in the marker.
                    val result = syncer.backfillGroupHistory(
                        groupId = groupId,
                        identity = identity,
                        sinceCreatedAtMillis = cutoffMillis,
                        startingAfterSeq = marker?.afterSeq ?: 0L,
                        targetSeq = marker?.targetSeq,
                    )
                    val targetSeq = result.targetSeq
                    // A skipped backfill, or one without a target, saves no marker, so the next
                    // sync repeats the same step.
                    if (result.summary.skippedReason != null || targetSeq == null) {
                        partial = true
                        continue
                    }
                    fetchedEvents += result.summary.fetchedEvents
                    storedEvents += result.summary.storedEvents
                    // Reaching the target moves the marker to Fetched and makes the group a
                    // candidate. Otherwise the marker stays Fetch with the continuation sequence;
                    // with afterSeq 40 of target 120, for example, the next sync resumes after 40.
                    val phase = if (result.reachedTarget) {
                        PublicHistoryBootstrapPhase.Fetched
                    } else {
                        PublicHistoryBootstrapPhase.Fetch
                    }
                    val nextMarker = PublicHistoryBootstrapMarker(
                        phase,
                        cutoffMillis,
                        result.continuationAfterSeq,
                        targetSeq,
                    )
                    val persisted = persistPublicHistoryMarker(database, source, nextMarker, nowMillis)
                    if (!persisted) {
                        partial = true
                    } else if (result.reachedTarget) {
                        candidates[groupId] = PublicHistoryBootstrapCandidate(source, nextMarker)
                    } else {
                        partial = true
                    }
                } catch (error: Exception) {
                    // An exception that this call lets through only marks the run partial, so one
                    // failing group does not stop the others.
                    throwIfGroupsFastFeedCancellation(error)
                    partial = true
                }
            }
            return PublicHistoryBootstrapPreparation(candidates, fetchedEvents, storedEvents, partial)
        } finally {
            // Unlocked in finally, so every exit, including the return from inside try, releases
            // the mutex.
            publicHistoryBootstrapMutex.unlock()
        }
    }

    // Walks the candidates and persists a Done marker for each one that has no undecrypted event left.
    private suspend fun finalizePublicHistoryBootstrap(
        database: AlneMexDatabase,
        repository: GroupsFastFeedLocalRepository,
        candidates: Map<String, PublicHistoryBootstrapCandidate>,
        nowMillis: Long,
    ) {
        // The key, named relayUrl here, holds the group id that preparePublicHistoryBootstrap used
        // when storing the candidate. If hasUndecryptedEvent is true for that group and targetSeq,
        // the Fetched marker stays and the group is checked again on the next sync. Otherwise the
        // marker becomes Done. A failed write is ignored and also leaves the marker at Fetched.
        candidates.forEach { (relayUrl, candidate) ->
            val targetSeq = candidate.marker.targetSeq
            if (repository.hasUndecryptedEvent(relayUrl, targetSeq)) return@forEach
            try {
                persistPublicHistoryMarker(
                    database = database,
                    source = candidate.markerSource,
                    marker = candidate.marker.copy(phase = PublicHistoryBootstrapPhase.Done),
                    nowMs = nowMillis,
                )
            } catch (e: Exception) {
                throwIfGroupsFastFeedCancellation(e)
            }
        }
    }

    /**
     * Core sync for a list of group ids. Ids are trimmed, blanks dropped and duplicates removed,
     * so [" a", "a", ""] becomes [" a"] trimmed to ["a"]. The reason "wake" takes a lighter path:
     * no outbox drain, no public-history bootstrap, one page instead of five, and push permission
     * checked again after each slow step. Other reasons drain drainable outbox entries first, then
     * fetch, materialize, finalize history and acknowledge cursors.
     */
    private suspend fun syncGroups(
        context: Context,
        groupIds: List<String>,
        reason: String,
        visibleWaitTimeoutMillis: Long? = null,
        client: GroupsFastFeedNetworking
    ): GroupsFastFeedForegroundSyncResult {
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "feature_disabled")
        }

        val groups = groupIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (groups.isEmpty()) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "no_groups")
        }

        val appContext = context.applicationContext
        val wakeReason = reason == "wake"
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        val database = AlneMexDatabaseProvider.get(appContext)
        val walletRepository = WalletRepository(appContext, database)
        val identity = syncIdentity(appContext, walletRepository)
            ?: return GroupsFastFeedForegroundSyncResult(skippedReason = "identity_missing")
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        val groupRepository = GroupRepository(database)
        // Wake-triggered syncs skip the outbox drain to keep push work short.
        val outboxDrainResult = if (wakeReason) {
            GroupsFastFeedOutboxDrainResult()
        } else {
            // An outbox failure is logged and replaced by an empty drain result, so the fetch
            // still runs. Any Throwable is caught, and it is first passed to
            // throwIfGroupsFastFeedCancellation.
            try {
                GroupsFastFeedOutbox(database, client)
                    .drainDue(
                        canAppend = { entry ->
                            isOutboxEntryDrainable(identity, groupRepository, entry)
                        }
                    )
            } catch (e: Throwable) {
                throwIfGroupsFastFeedCancellation(e)
                Log.w("AlneMexGroupsFastFeed", "Failed to drain Groups Fast Feed outbox before sync reason=$reason", e)
                GroupsFastFeedOutboxDrainResult()
            }
        }
        val syncStateRepository = SyncStateRepository(database)
        val stateStore = GroupsFastFeedRoomStateStore(
            syncStateRepository = syncStateRepository,
            database = database
        )
        val localRepository = GroupsFastFeedLocalRepository(stateStore)
        val syncer = GroupsFastFeedSyncer(
            repository = localRepository,
            client = client
        )
        val epochKeyStore = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao())
        // Bodies are decrypted with keys looked up in the epoch key store by group and epoch,
        // including the keys written by the public-default bootstrap.
        val cryptoProvider = AlneMexGroupsV2AesGcmBodyCryptoProvider(
            keyResolver = { keyRef -> epochKeyStore.key(keyRef.groupId, keyRef.epochId) }
        )
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(skippedReason = "push_disabled")
        }
        val nowMillis = System.currentTimeMillis()
        val publicHistoryBootstrap = if (wakeReason) {
            PublicHistoryBootstrapPreparation()
        } else {
            preparePublicHistoryBootstrap(
                database = database,
                groupIds = groups,
                identity = identity,
                syncer = syncer,
                nowMillis = nowMillis
            )
        }
        // The visible-wait path is taken only when there is a timeout and exactly one group.
        // Otherwise syncKnownGroups is called with limit 200, and maxPages is 1 on wakes and 5 for
        // other reasons.
        val singleGroupVisibleSyncTimeout = visibleWaitTimeoutMillis
        // The history counts are added to the summary and its hasMore is ORed in, so a busy
        // history lock or an unfinished backfill keeps the callers' burst loops going.
        val syncSummary = (if (singleGroupVisibleSyncTimeout != null && groups.size == 1) {
            syncer.waitVisibleGroup(
                groupId = groups.first(),
                identity = identity,
                waitTimeoutMillis = singleGroupVisibleSyncTimeout,
                nowMillis = nowMillis
            )
        } else {
            syncer.syncKnownGroups(
                groupIds = groups,
                identity = identity,
                limit = 200,
                maxPages = if (wakeReason) 1 else 5,
                nowMillis = nowMillis
            )
        }).let { summary ->
            summary.copy(
                fetchedEvents = summary.fetchedEvents + publicHistoryBootstrap.fetchedEvents,
                storedEvents = summary.storedEvents + publicHistoryBootstrap.storedEvents,
                hasMore = summary.hasMore || publicHistoryBootstrap.hasMore
            )
        }
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(summary = syncSummary, skippedReason = "push_disabled")
        }
        // The materializer decrypts stored events through materializeBody and reports visible
        // inbound messages to recordVisibleInboundFastMessage. Each pass uses limit 1000 for these
        // groups.
        val materializer = GroupsFastFeedMaterializer(
            repository = localRepository,
            groupRepository = groupRepository,
            decryptBody = { storedEvent, event -> materializeBody(storedEvent, cryptoProvider, event) },
            onVisibleInboundMessage = { walletAddress, actorAddress, createdAtMillis ->
                recordVisibleInboundFastMessage(appContext, walletAddress, actorAddress, createdAtMillis)
            }
        )
        var materializationSummary = materializer.materialize(
            groupIds = groups,
            walletAddress = identity.wallet,
            limit = 1000,
            nowMillis = nowMillis
        )
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(
                summary = syncSummary,
                materialized = materializationSummary,
                skippedReason = "push_disabled"
            )
        }
        // recoverSelfJoinMembership returns a count. When the count is above 0, a second
        // materialize pass runs with the same limit, and the plus operator merges its counts, so
        // the result covers both passes.
        val selfJoinRecoveryResult = groupRepository.recoverSelfJoinMembership(
            groupIds = groups,
            selfWallet = identity.wallet
        )
        if (selfJoinRecoveryResult > 0) {
            materializationSummary += materializer.materialize(
                groupIds = groups,
                walletAddress = identity.wallet,
                limit = 1000,
                nowMillis = nowMillis
            )
        }
        // Deduplication by stable key runs only when something was materialized, one group at a
        // time. A failing group is logged and the remaining groups still run.
        if (materializationSummary.materializedEvents > 0) {
            groups.forEach { groupId ->
                try {
                    database.groupMessageDao().dedupeByStableKeyForGroup(groupId)
                } catch (e: Throwable) {
                    throwIfGroupsFastFeedCancellation(e)
                    Log.w("AlneMexGroupsFastFeed", "Failed to dedupe group messages groupId=$groupId reason=$reason", e)
                }
            }
        }
        if (wakeReason && !pushWorkAllowed(appContext)) {
            return GroupsFastFeedForegroundSyncResult(
                summary = syncSummary,
                materialized = materializationSummary,
                skippedReason = "push_disabled"
            )
        }
        // Finalization comes after materialization, so hasUndecryptedEvent sees events decrypted
        // in this sync. On wakes the candidates map is empty and nothing happens.
        val pendingBootstrapCandidates = publicHistoryBootstrap.candidates
        finalizePublicHistoryBootstrap(
            database = database,
            repository = localRepository,
            candidates = pendingBootstrapCandidates,
            nowMillis = nowMillis
        )
        // pendingAckGroups is the number of requested groups minus the acknowledged ones, floored
        // at 0: 3 requested and 1 acked gives 2, and 5 acked of 3 gives 0.
        val ackedGroups = syncer.ackPending(identity)
        val finalSyncSummary = syncSummary.copy(
            pendingAckGroups = (syncSummary.requestedGroups - ackedGroups).coerceAtLeast(0),
            ackedGroups = ackedGroups
        )
        if (wakeReason) {
            log(appContext, "groups_fast_feed_wake_outbox_drain_skipped", details = "reason=$reason; groups=${groups.size}")
        }
        if (outboxDrainResult.attempted > 0 || outboxDrainResult.pending > 0) {
            log(
                appContext,
                "groups_fast_feed_outbox_drained",
                details = "reason=$reason; attempted=${outboxDrainResult.attempted}; appended=${outboxDrainResult.appended}; retryable=${outboxDrainResult.retryable}; failed=${outboxDrainResult.failed}; pending=${outboxDrainResult.pending}"
            )
        }
        if (selfJoinRecoveryResult > 0) {
            log(
                appContext,
                "groups_fast_feed_self_join_recovered",
                details = "reason=$reason; groups=$selfJoinRecoveryResult"
            )
        }
        // Only a sync that includes the public group, matched without regard to case, prunes its
        // history, using the same nowMillis as the sync.
        if (groups.any { it.equals("kg2_alnemex_group_public_v1", ignoreCase = true) }) {
            prunePublicAlneMexGroupHistory(database, nowMillis)
        }
        return GroupsFastFeedForegroundSyncResult(
            summary = finalSyncSummary,
            materialized = materializationSummary,
            skippedReason = finalSyncSummary.skippedReason
        )
    }

    /**
     * For example, nowMillis 100,000,000 gives minTimestamp 13,600,000.
     */
    private suspend fun prunePublicAlneMexGroupHistory(
        database: AlneMexDatabase,
        nowMillis: Long
    ) {
        // Keeps one day of public group history.
        GroupRepository(database).pruneGroupHistoryBefore(
            groupId = "kg2_alnemex_group_public_v1",
            minTimestamp = nowMillis - 86_400_000L
        )
    }

    /**
     * Adds two materialization summaries counter by counter; for example, 3 materialized plus 2
     * gives 5. It merges the second, self-join pass in syncGroups.
     */
    private operator fun GroupsFastFeedMaterializationSummary.plus(
        other: GroupsFastFeedMaterializationSummary
    ): GroupsFastFeedMaterializationSummary {
        return GroupsFastFeedMaterializationSummary(
            scannedEvents = scannedEvents + other.scannedEvents,
            materializedEvents = materializedEvents + other.materializedEvents,
            blockedEvents = blockedEvents + other.blockedEvents,
            failedEvents = failedEvents + other.failedEvents
        )
    }

  /**
   * Registers the chosen FCM token for every push-eligible group while holding registrationMutex.
   * Push permission is checked again between steps, and any refusal returns push_disabled. The
   * order is: build the identity, run the rate-limited public-default bootstrap, list the eligible
   * groups, build per-group registrations with notification preferences, choose the token, and
   * check the cache before the network call.
   */
  suspend fun registerFcmToken(
    context: Context,
    walletRepository: WalletRepository,
    token: String,
    forceRefresh: Boolean,
    client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
  ): GroupsFastFeedRegistrationRuntimeResult {
    return registrationMutex.withLock {
      val appContext = context.applicationContext
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      if (!GroupsFastFeedFeatureFlags.enabled) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "feature_disabled")
      }
      val database = AlneMexDatabaseProvider.get(appContext)
      val syncIdentity = syncIdentity(appContext, walletRepository)
        ?: return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "identity_missing")
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      // Nested locking: registrationMutex is held while bootstrapPublicDefaultsIfDue takes
      // publicDefaultsBootstrapMutex. The bootstrap result is ignored.
      bootstrapPublicDefaultsIfDue(appContext, "fcm_registration", client)
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      val repository = GroupsFastFeedLocalRepository(
        stateStore = GroupsFastFeedRoomStateStore(SyncStateRepository(database), database),
      )
      // Ids are trimmed, blanks dropped, duplicates removed and the rest sorted, so the group list
      // passed on does not depend on query order.
      val groupIds = GroupRepository(database)
        .listPushRegistrationEligibleGroupIds(syncIdentity.wallet)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .sorted()
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      if (groupIds.isEmpty()) {
        log(appContext, "groups_fast_feed_registration_skipped_no_groups")
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "no_groups")
      }
      val preferenceStore = GroupNotificationPreferencesStore(appContext)
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      val registrations = repository.syncRegistrations(
        groupIds = groupIds,
        notificationEnabled = { groupId -> preferenceStore.isEnabled(groupId) },
      )
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      if (registrations.isEmpty()) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "no_groups")
      }
      val suppliedToken = token.trim()
      // selectCurrentGroupsFcmToken chooses between the supplied token and the runtime's current
      // one. When it picks a different token, only short hash prefixes of both are logged.
      val notificationPath = selectCurrentGroupsFcmToken(
        suppliedToken = suppliedToken,
        currentToken = AlneMexFcmTokenRuntime.currentTokenOrNull(),
      )
      if (notificationPath != suppliedToken) {
        Log.i(
          "AlneMexGroupsFastFeed",
          "Replacing stale Groups FCM registration token supplied=${sha256Hex(suppliedToken).take(12)} current=${sha256Hex(notificationPath).take(12)}",
        )
      }
      // This value serves only as a fingerprint for the local cache below. The request itself
      // carries the sync identity's signature.
      val signature = groupsRegistrationSignature(
        wallet = syncIdentity.wallet,
        deviceId = syncIdentity.deviceId,
        token = notificationPath,
        registrations = registrations,
      )
      val preferences = appContext.getSharedPreferences("alnemex_groups_fcm_registration_signatures_v1", Context.MODE_PRIVATE)
      // Cache entries are scoped by the lowercased wallet and a 16-character token hash prefix, as
      // in signature:0xabc:<prefix>. The save time is stored under the same key with :saved_at_ms
      // appended.
      val tokenScope = "${syncIdentity.wallet.trim().lowercase(Locale.US)}:${sha256Hex(notificationPath).take(16)}"
      val signatureKey = "signature:$tokenScope"
      val timestampKey = "$signatureKey:saved_at_ms"
      // Example: an entry saved 10 minutes ago (age 600,000) with the same signature is skipped
      // and reported as registered with reason fresh. forceRefresh, a missing timestamp (0) or a
      // changed signature always goes on to register. A clock set backwards gives age 0, which
      // still counts as fresh.
      val savedAt = preferences.getLong(timestampKey, 0L)
      val age = (System.currentTimeMillis() - savedAt).coerceAtLeast(0L)
      // Skip re-registering when the same signature was saved within the last 15 minutes.
      if (!forceRefresh && savedAt > 0L && age < 900_000L && preferences.getString(signatureKey, null) == signature) {
        Log.i("AlneMexGroupsFastFeed", "Skipping unchanged Groups FCM registration; groups=${registrations.size} ageMs=$age")
        return@withLock GroupsFastFeedRegistrationRuntimeResult(
          registered = true,
          groupCount = registrations.size,
          skippedReason = "fresh",
        )
      }
      Log.i(
        "AlneMexGroupsFastFeed",
        "Registering Groups FCM route device=${syncIdentity.deviceId} tokenFingerprint=${sha256Hex(notificationPath).take(12)} groups=${registrations.size}",
      )
      if (!pushWorkAllowed(appContext)) {
        return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
      }
      // A failed request returns request_failed with the number of registrations attempted and
      // caches nothing, so the next call tries again. If push was turned off in the meantime,
      // push_disabled is returned instead and nothing is logged.
      val result = runCatching {
          client.register(
            GroupsFastFeedRegisterRequest(
              syncIdentity.wallet,
              syncIdentity.deviceId,
              "fcm",
              notificationPath,
              registrations,
              true,
              signature = syncIdentity.signature,
            ),
          )
        }
        .getOrElse { error ->
          throwIfGroupsFastFeedCancellation(error)
          if (!pushWorkAllowed(appContext)) {
            return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "push_disabled")
          }
          Log.w("AlneMexGroupsFastFeed", "Failed to register Groups Fast Feed FCM token", error)
          log(appContext, "groups_fast_feed_registration_failed", details = error.message.orEmpty().take(180), level = "WARN")
          return@withLock GroupsFastFeedRegistrationRuntimeResult(registered = false, groupCount = registrations.size, skippedReason = "request_failed")
        }
      // The signature is cached only when the server accepts the token, so a rejected token is
      // never skipped as fresh. apply writes the preferences asynchronously.
      if (!result.tokenRejected) {
        preferences.edit()
          .putString(signatureKey, signature)
          .putLong(timestampKey, System.currentTimeMillis())
          .apply()
      }
      log(
        appContext,
        "groups_fast_feed_registered",
        details = "groups=${result.registeredGroups}; expiresAt=${result.expiresAtMillis}; device=${syncIdentity.deviceId}; token=${sha256Hex(notificationPath).take(12)}; rejected=${result.tokenRejected}",
      )
      // registered mirrors whether the token was accepted, and groupCount comes from the server's
      // registeredGroups rather than the local count.
      GroupsFastFeedRegistrationRuntimeResult(
        registered = !result.tokenRejected,
        groupCount = result.registeredGroups,
        skippedReason = if (result.tokenRejected) "token_rejected" else null,
        tokenRejected = result.tokenRejected,
      )
    }
  }

    /**
     * Re-registers with the runtime's current token and respects the freshness cache. Without a
     * token it returns token_missing and registers nothing.
     */
    suspend fun refreshFcmRegistration(
        context: Context,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedRegistrationRuntimeResult {
        val appContext = context.applicationContext
        val token = AlneMexFcmTokenRuntime.currentTokenOrNull()
            ?: return GroupsFastFeedRegistrationRuntimeResult(registered = false, skippedReason = "token_missing")
        val walletRepository = WalletRepository(appContext, AlneMexDatabaseProvider.get(appContext))
        return registerFcmToken(appContext, walletRepository, token, forceRefresh = false, client = client)
    }

    /**
     * Acknowledges the stored pending cursors without fetching and returns how many remain. It
     * returns 0 when the feature is off, push is refused early, no identity exists or nothing is
     * pending. Once pending acks are known, a refusal returns the full count. Example: 4 pending
     * and 3 acked leaves 1, logged at WARN.
     */
    suspend fun ackPendingCursorsAfterOutboxDrain(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): Int {
        if (!GroupsFastFeedFeatureFlags.enabled) return 0
        val appContext = context.applicationContext
        if (!pushWorkAllowed(appContext)) return 0
        val database = AlneMexDatabaseProvider.get(appContext)
        val identity = syncIdentity(appContext, WalletRepository(appContext, database)) ?: return 0
        if (!pushWorkAllowed(appContext)) return 0
        val repository = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
        val beforePending = repository.pendingAcks().size
        if (beforePending == 0) return 0
        if (!pushWorkAllowed(appContext)) return beforePending
        val remaining = (beforePending - GroupsFastFeedSyncer(repository = repository, client = client).ackPending(identity))
            .coerceAtLeast(0)
        val level = if (remaining > 0) "WARN" else "INFO"
        log(
            appContext,
            "groups_fast_feed_pending_acks_synced",
            details = "reason=$reason; before=$beforePending; pending=$remaining",
            level = level,
        )
        return remaining
    }

    /**
     * Group list used when no wallet is bound: the active group ids, trimmed, non-blank, distinct
     * and sorted.
     */
    private suspend fun activeGroupIds(database: AlneMexDatabase): List<String> =
        GroupRepository(database).listActiveGroups()
            .map { it.groupId.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()

    /**
     * Union of the push-eligible groups, the groups waiting for materialization (limit 200) and
     * the groups with outbound pending join requests. For example, [b, a] + [a] + [c] becomes [a,
     * b, c].
     */
    private suspend fun foregroundSyncGroupIds(database: AlneMexDatabase, walletAddress: String): List<String> =
        (
            GroupRepository(database).listPushRegistrationEligibleGroupIds(walletAddress) +
                GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
                    .pendingMaterializationGroupIds(limit = 200) +
                database.groupFastFeedJoinRequestDao().outboundPendingGroupIds(walletAddress)
            )
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()

    /**
     * Builds the signed identity from the stored account-0 binding and this device's id. It
     * returns null when there is no binding, the device id is blank or the signer returns null.
     */
    private suspend fun syncIdentity(
        context: Context,
        walletRepository: WalletRepository,
    ): GroupsFastFeedSyncIdentity? {
        val binding = walletRepository.walletV2GroupAccount0Binding() ?: return null
        return syncIdentityForAccount0Binding(
            binding = binding,
            deviceId = stableDeviceId(context),
        ) { phrase ->
            walletRepository.signWalletV2GroupRawUtf8(phrase, binding.route)
        }
    }

    /**
     * Signs a fixed three-line statement: schema=groups-fast-feed-sync-v1, wallet=<address> and
     * device_id=<id>, joined with newlines. The address is used exactly as bound, not lowercased.
     * A signature from a different route than the binding's throws IllegalStateException rather
     * than returning null.
     */
    internal fun syncIdentityForAccount0Binding(
        binding: WalletGroupAccount0Binding,
        deviceId: String,
        signer: (String) -> WalletCommunicationSignature?,
    ): GroupsFastFeedSyncIdentity? {
        val trimmedDeviceId = deviceId.trim().takeIf(String::isNotEmpty) ?: return null
        val statement = listOf(
            "schema=groups-fast-feed-sync-v1",
            "wallet=${binding.address}",
            "device_id=$trimmedDeviceId",
        ).joinToString("\n")
        val signature = signer(statement) ?: return null
        if (signature.route != binding.route) throw IllegalStateException("group_account0_binding_changed")
        return GroupsFastFeedSyncIdentity(
            wallet = binding.address,
            deviceId = trimmedDeviceId,
            signature = signature.signatureHex,
            publicKeyHex = binding.publicKeyHex,
        )
    }

    /**
     * Writes to the diagnostic log table under category groups_fast_feed. A wake adds its group
     * and event ids cut to 32 characters and its sequence fields, with 0 for missing values. Blank
     * parts are dropped before joining with "; ". runCatching swallows any failure while logging,
     * so logging cannot break a sync.
     */
    private suspend fun log(
        context: Context,
        event: String,
        wake: GroupsFastFeedWakePayload? = null,
        details: String = "",
        level: String = "INFO",
    ) {
        runCatching {
            val wakeSummary = wake?.let {
                "group=${it.groupId.take(32)}; event=${it.eventId.orEmpty().take(32)}; from=${it.fromSeq ?: 0L}; latest=${it.latestSeq ?: 0L}; coalesced=${it.coalescedCount ?: 0}"
            }.orEmpty()
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(context.applicationContext)).log(
                level = level,
                category = "groups_fast_feed",
                event = event,
                details = listOf(wakeSummary, details).filter { it.isNotBlank() }.joinToString("; "),
            )
        }
    }

    /**
     * True for any change of membership in either direction: false → true and true → false both
     * trigger a refresh, and false → false does not.
     */
    internal fun shouldRefreshRegistrationAfterMembershipTransition(
        wasJoinedBeforeSync: Boolean,
        isJoinedAfterSync: Boolean,
    ): Boolean = wasJoinedBeforeSync != isJoinedAfterSync

    /**
     * Pairs a group's marker row key with the Fetched marker that finalization copies to Done.
     */
    private data class PublicHistoryBootstrapCandidate(
        val markerSource: String,
        val marker: PublicHistoryBootstrapMarker,
    )

    /**
     * Marker lifecycle: Fetch while pages remain, Fetched once the target sequence is reached,
     * Done once no undecrypted event remains. The wire values are stored inside the cursor, so
     * renaming them makes stored markers unparseable.
     */
    private enum class PublicHistoryBootstrapPhase(val wireValue: String) {
        Fetch("fetch"),
        Fetched("fetched"),
        Done("done");

        companion object {
            /**
             * Exact, case-sensitive match. An unknown value returns null, and parse then rejects
             * the cursor.
             */
            fun fromWireValue(value: String): PublicHistoryBootstrapPhase? =
                values().firstOrNull { it.wireValue == value }
        }
    }

    /**
     * Stored state of one group's history backfill: the phase, the fixed cutoff time, the last
     * sequence fetched and the target sequence. For example, fetch|5000|40|120 means pages remain
     * after 40, up to 120.
     */
    private data class PublicHistoryBootstrapMarker(
        val phase: PublicHistoryBootstrapPhase,
        val cutoffMillis: Long,
        val afterSeq: Long,
        val targetSeq: Long,
    ) {
        // Cursor format: phase|cutoffMillis|afterSeq|targetSeq
        val cursor: String
            get() = listOf(phase.wireValue, cutoffMillis, afterSeq, targetSeq).joinToString("|")

        companion object {
            // Accepts only four |-separated fields with a known phase and non-negative numbers,
            // and checks the sequence order for each phase. Fetch needs afterSeq ≤ targetSeq;
            // Fetched and Done need afterSeq ≥ targetSeq. So fetched|5000|120|120 parses, while
            // fetch|5000|130|120 returns null and the group starts a fresh backfill.
            fun parse(cursor: String?): PublicHistoryBootstrapMarker? {
                val parts = cursor?.split('|')?.takeIf { it.size == 4 } ?: return null
                val phase = PublicHistoryBootstrapPhase.fromWireValue(parts[0]) ?: return null
                val cutoff = parts[1].toLongOrNull() ?: return null
                val after = parts[2].toLongOrNull() ?: return null
                val target = parts[3].toLongOrNull() ?: return null
                val validTarget = when (phase) {
                    PublicHistoryBootstrapPhase.Fetch -> after <= target
                    PublicHistoryBootstrapPhase.Fetched,
                    PublicHistoryBootstrapPhase.Done -> after >= target
                }
                if (cutoff < 0L || after < 0L || target < 0L || !validTarget) return null
                return PublicHistoryBootstrapMarker(phase, cutoff, after, target)
            }
        }
    }

    /**
     * Outcome of preparePublicHistoryBootstrap. The default value, used on wakes, has no
     * candidates and hasMore false. hasMore true means at least one group is unfinished or the
     * history lock was busy.
     */
    private data class PublicHistoryBootstrapPreparation(
        val candidates: Map<String, PublicHistoryBootstrapCandidate> = emptyMap(),
        val fetchedEvents: Int = 0,
        val storedEvents: Int = 0,
        val hasMore: Boolean = false,
    )
}

private data class GroupsFastFeedPendingWakeHandlingResult(
    val ok: Boolean,
    val message: String,
    val markProcessed: Boolean,
    val reschedule: Boolean,
)

data class GroupsFastFeedPublicHistoryBackfillResult internal constructor(
    val attempted: Int,
    val status: String,
    val completed: Boolean,
    val pagesLoaded: Int = 0,
    val framesForwarded: Int = 0,
)

data class GroupsFastFeedLocalGenesisReconcileResult internal constructor(
    val reconciledGroups: Int,
    val status: String,
    val completed: Boolean,
    val changedGroupIds: List<String> = emptyList(),
)

private data class GroupsFastFeedIdentity(
    val identity: String,
    val senderKey: String,
)

private data class GroupsFastFeedFrameBatchResult(
    val attempted: Int,
    val createdMessages: Int,
    val knownFrames: Int,
    val skippedDuplicateGroupMessages: Int,
    val droppedInvalidMembership: Int,
    val decryptLowConfidence: Int,
    val statuses: List<AlneMexMessageStatusEntity>,
)

private fun createGroupFastFeedPacketBridge(context: Context): GroupsFastFeedPacketBridge =
    AlneMexAndroidGroupsFastFeedPacketBridgeFactory.create(context.applicationContext)
