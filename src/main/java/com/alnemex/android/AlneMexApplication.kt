/*
 * Sets up the app process: the base context is wrapped for the stored language, and at start the
 * saved node setting is loaded, a series of runtimes is installed and push availability is
 * checked. Push availability is also read synchronously, and a confirmed opt-out is reconciled
 * before onCreate returns. Recovery of leftover transports runs on a background IO scope. That
 * work always retires stale transports first, and relaunches the drains only when the outbound
 * gate allows it. Memory trim and low-memory signals are forwarded to three bitmap caches.
 */
package com.alnemex.android

import android.app.Application
import com.alnemex.android.push.AlneMexFcmTokenRecovery
import com.alnemex.android.push.AlneMexFcmTokenRuntime
import android.content.Context
import com.alnemex.android.backup.AlneMexAutoBackupChangeObserver
import com.alnemex.android.chat.DirectContextualPushHintQueue
import com.alnemex.android.chat.DirectContextualPushHintWorker
import com.alnemex.android.chat.AlneMexRelayRouteHealthRuntime
import com.alnemex.android.chat.ModernCompatibilityProbeSender
import com.alnemex.android.db.SqlPresentationBitmapMemory
import com.alnemex.android.fast.FastReceiptRetryOutbox
import com.alnemex.android.growth.GrowthAndroidProductionRuntime
import com.alnemex.android.i18n.AlneMexLocalization
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime
import com.alnemex.android.profile.AlneMexVisualAssetMigration
import com.alnemex.android.profile.ProfileAvatarV2EventDrainRuntime
import com.alnemex.android.profile.ProfileAvatarV2PeerLifecycle
import com.alnemex.android.push.AlneMexDirectReceiptRetryOutbox
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushDependentWorkCancellation
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.AlneMexReceiptRetryDrainWorker
import com.alnemex.android.ui.wallet.ChatPreviewBitmapMemory
import com.alnemex.android.ui.wallet.FullscreenWarmImageMemory
import com.alnemex.android.wallet.KaspaNodeRuntimeSettings
import com.alnemex.android.wallet.KaspaNodeSettingsStore
import com.alnemex.android.wallet.WalletV2ExperimentalProcessBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class AlneMexApplication : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Nothing cancels the scope,
     * so it lives as long as the process.
     */
    private val transportRecoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context) {
        // The wrap happens before any resource lookup, so application-level resources resolve in
        // the stored language.
        super.attachBaseContext(AlneMexLocalization.localizedContextForStoredLanguage(base))
    }

    override fun onCreate() {
        super.onCreate()
        // The node setting that the Network panel saved is the one the node client reads from the start.
        KaspaNodeRuntimeSettings.update(KaspaNodeSettingsStore(applicationContext).load())
        WalletV2ExperimentalProcessBootstrap.install(applicationContext)
        AlneMexAutoBackupChangeObserver.install(applicationContext)
        AlneMexRelayRouteHealthRuntime.install(applicationContext)
        ProfileAvatarV2PeerLifecycle.install(applicationContext)
        AlneMexProfileAvatarSnapshotRuntime.install(applicationContext)
        // Upgrades the stored wallet's v1 profile and wallpaper image paths to visual assets, once.
        AlneMexVisualAssetMigration.install(applicationContext)
        // Readers of the shared FCM token (groups join, chat) ask Firebase through this provider.
        AlneMexFcmTokenRuntime.setProvider { AlneMexFcmTokenRecovery.currentFcmToken() }
        // This runs on the main thread during onCreate, so the opt-out reconcile below finishes
        // before onCreate returns.
        val pushAvailability = AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        if (pushAvailability.noPushFallbackActive) {
            AlneMexPushDependentWorkCancellation.reconcileConfirmedOptOut(applicationContext)
        }

        // The retire calls run in order, before the permission check. Leftover transports are
        // therefore retired even when outbound push is not allowed.
        transportRecoveryScope.launch {
            // Retire transports left over from the previous process before relaunching any drain.
            DirectContextualPushHintQueue(applicationContext).retireTransportStartedAfterProcessDeath()
            AlneMexDirectReceiptRetryOutbox(applicationContext).retireTransportStartedAfterProcessDeath()
            FastReceiptRetryOutbox(applicationContext).retireTransportStartedAfterProcessDeath()
            // The result of this refresh is discarded. The next line reads the permission gate
            // instead.
            AlneMexPushAvailabilityRuntime.refresh(applicationContext)
            // If outbound push is blocked, the hint recovery, receipt drain and compatibility
            // retry are all skipped until a later start.
            if (!AlneMexPushPermissionGate.outboundAllowed) return@launch
            DirectContextualPushHintWorker.recoverPending(applicationContext)
            AlneMexReceiptRetryDrainWorker.enqueue(applicationContext)
            ModernCompatibilityProbeSender.retryPendingModernCompatibilityDiscovery(
                applicationContext,
                "app_start"
            )
        }
        // Unlike the other installs, this one receives the Application itself rather than
        // applicationContext.
        ProfileAvatarV2EventDrainRuntime.install(this)
        GrowthAndroidProductionRuntime.install(applicationContext)
    }

    /**
     * The level is passed unchanged to each cache, after the platform handler.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        SqlPresentationBitmapMemory.onTrimMemory(level)
        FullscreenWarmImageMemory.onTrimMemory(level)
        ChatPreviewBitmapMemory.onTrimMemory(level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        SqlPresentationBitmapMemory.onLowMemory()
        FullscreenWarmImageMemory.onLowMemory()
        ChatPreviewBitmapMemory.onLowMemory()
    }
}
