package com.alnemex.android.groups

import android.content.Context
import android.provider.Settings
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

object GroupsFastFeedRuntime {
    private const val tag = "AlneMexGroupsFastFeed"
    private const val registrationSignaturePrefsName = "alnemex_groups_fcm_registration_signatures_v1"
    /**
     * 15 * 60 * 1_000 = 900,000 ms, which is 15 minutes.
     */
    private const val registrationSignatureFreshMillis = 15 * 60 * 1_000L
    private const val pendingWakeFeedKey = "groups-fast-feed"
    private const val pendingWakeMissingWalletKey = "identity-missing"
    private const val publicAlneMexGroupId = "kg2_alnemex_group_public_v1"
    private const val publicDefaultsBootstrapMinIntervalMillis = 15 * 60 * 1_000L
    /**
     * 24 * 60 * 60 * 1_000 = 86,400,000 ms, which is one day.
     */
    private const val publicAlneMexGroupRetentionMillis = 24 * 60 * 60 * 1_000L
    /**
     * With no replay, values emitted while nobody collects are dropped. Up to 32 can wait for slow
     * collectors before an emit has to suspend.
     */
    private val mutableWakeSyncedGroupIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val wakeSyncedGroupIds: SharedFlow<String> = mutableWakeSyncedGroupIds.asSharedFlow()
    private val mutableJoinRequestWakeGroupIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val joinRequestWakeGroupIds: SharedFlow<String> = mutableJoinRequestWakeGroupIds.asSharedFlow()
    private val pendingWakeSingleFlight = GroupsFastFeedPendingWakeSingleFlight()
    private val registrationMutex = Mutex()
    private val publicDefaultsBootstrapMutex = Mutex()
    private val publicHistoryBootstrapMutex = Mutex()
    private val publicDefaultsBootstrapSuccessGate =
        GroupsFastFeedPublicDefaultsSuccessGate(
            minIntervalMillis = publicDefaultsBootstrapMinIntervalMillis,
        )

    /**
     * Refresh runs first so that outboundAllowed reflects current availability rather than a stale
     * value.
     */
    private fun pushWorkAllowed(context: Context): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(context.applicationContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }

    fun stableDeviceId(context: Context): String =
        stableDeviceIdFromAndroidId(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
        )

    /**
     * Blank or missing ANDROID_ID falls back to "unknown", so every such device gets the same id.
     * Trimming keeps surrounding whitespace from changing the id. The result is "android:" plus
     * the first 24 hex characters of the hash, which is 96 bits.
     */
    internal fun stableDeviceIdFromAndroidId(androidId: String?): String {
        val raw = androidId?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown"
        return "android:${raw.sha256Hex().take(24)}"
    }

    suspend fun bootstrapPublicDefaults(
        context: Context,
        reason: String,
        client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    ): GroupsFastFeedPublicDefaultsBootstrapResult {
        // The flag is checked before the database or wallet is touched, so a disabled feature does
        // no I/O.
        if (!GroupsFastFeedFeatureFlags.enabled) {
            return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "feature_disabled",
            )
        }
        val appContext = context.applicationContext
        val db = AlneMexDatabaseProvider.get(appContext)
        val walletRepository = WalletRepository(appContext, db)
        // Without a synced identity the bootstrap returns a skipped result instead of throwing.
        val identity = syncIdentity(appContext, walletRepository)
            ?: return GroupsFastFeedPublicDefaultsBootstrapResult(
                skippedReason = "identity_missing",
            )
        return bootstrapPublicDefaultsForIdentity(appContext, db, identity, reason, client)
    }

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

private data class GroupsFastFeedSyncIdentity(
    val identity: String,
    val senderKey: String,
    val pushIdentityBinding: AlneMexAndroidPushIdentityBinding,
)

private fun createGroupFastFeedPacketBridge(context: Context): GroupsFastFeedPacketBridge =
    AlneMexAndroidGroupsFastFeedPacketBridgeFactory.create(context.applicationContext)
