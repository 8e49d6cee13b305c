/*
 * MainActivity hosts the Compose wallet root behind an app lock and sends incoming share and view
 * intents to the inboxes that wait for them. onCreate builds the native authenticator, loads the
 * protection settings, creates the lock policy, decides from saved state whether to route the
 * launch intent, and then sets the content. An intent that arrives while the app is locked is
 * parked in the lock policy. syncAppLock delivers it once the access state is Unlocked, so it must
 * run after every lock change. Window privacy (FLAG_SECURE and the recents screenshot) is
 * recomputed from lock protection and sensitive-content visibility whenever either changes.
 */
package com.alnemex.android

import androidx.activity.compose.BackHandler
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.alnemex.android.chat.AlneMexRelayRouteHealthRuntime
import android.os.Parcelable
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alnemex.android.auth.AlneMexAuthDeepLinkInbox
import com.alnemex.android.auth.AuthGatewayClient
import androidx.compose.runtime.CompositionLocalProvider
import com.alnemex.android.security.AlneMexSensitiveActionResultPolicy
import com.alnemex.android.ui.wallet.AlneMexProtectedSensitiveActionRequest
import com.alnemex.android.ui.wallet.LocalAlneMexProtectedSensitiveActionRequest
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.deeplink.AlneMexDeepLinkRouter
import com.alnemex.android.deeplink.AlneMexDeepLinkTarget
import com.alnemex.android.door.DoorPendingOpenStore
import com.alnemex.android.door.PendingDoorOpenRequest
import com.alnemex.android.pos.PosPendingInvoiceStore
import com.alnemex.android.push.AlneMexFcmTokenRecovery
import com.alnemex.android.push.AlneMexForegroundChatState
import com.alnemex.android.push.AlneMexNotificationPermissionStartupAction
import com.alnemex.android.push.AlneMexNotificationPermissionStartupPolicy
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushChatNavigationInbox
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.PushHttpException
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.security.AlneMexAppLockAccessState
import com.alnemex.android.security.AlneMexAppLockAuthenticationResult
import com.alnemex.android.security.AlneMexAppLockClock
import com.alnemex.android.security.AlneMexAppLockPolicy
import com.alnemex.android.security.AlneMexDeviceSecuritySettingsNavigator
import com.alnemex.android.security.AlneMexNativeAuthenticationPurpose
import com.alnemex.android.security.AlneMexNativeAuthenticationRequest
import com.alnemex.android.security.AlneMexNativeAuthenticationResult
import com.alnemex.android.security.AlneMexNativeAuthenticator
import com.alnemex.android.security.AlneMexSensitiveActionAuthorizer
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.ui.wallet.AlneMexAppCallbacks
import com.alnemex.android.ui.wallet.AlneMexAppStartupHost
import com.alnemex.android.ui.wallet.AlneMexExternalShare
import com.alnemex.android.ui.wallet.AlneMexExternalShareBridge
import com.alnemex.android.ui.wallet.AlneMexExternalShareItem
import com.alnemex.android.ui.wallet.AlneMexDeepLinkAction
import com.alnemex.android.ui.wallet.AlneMexDeepLinkActionInbox
import com.alnemex.android.ui.wallet.ContactInviteDeepLinkInbox
import com.alnemex.android.ui.wallet.GroupJoinDeepLinkInbox
import com.alnemex.android.wallet.WalletRepository
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexNight
import com.alnemex.android.ui.theme.AlneMexTheme
import com.alnemex.android.i18n.alnemexText

/**
 * Returns true when the intent was never handled, or when the saved flag belongs to another
 * process instance. A null saved id never equals the current id, so it also counts as unhandled.
 */
// One id per process: a launch intent saved as handled by an earlier process is handled again.
private val processInstanceId: String = UUID.randomUUID().toString()

/**
 * Saved-state keys. They are written together in onSaveInstanceState and read together in
 * onCreate, where the pair decides whether the launch intent is routed again.
 */
private const val launchIntentHandledKey = "alnemex_launch_intent_handled"
private const val processInstanceIdKey = "alnemex_process_instance_id"

/**
 * Hands a launch or new intent to the inbox that waits for it: a shared text or files to the
 * external share bridge, a view link to the inbox its target names. Returns false when nothing
 * took it, e.g. for a malformed or unknown link.
 */
internal fun routeAlneMexIntent(activity: android.app.Activity, intent: Intent?): Boolean {
    // A null intent reaches no inbox and reports false.
    intent ?: return false
    when (intent.action) {
        // Every path through this branch returns, so the data string of a share intent is never
        // routed as a link.
        Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
            // SEND carries at most one stream URI and SEND_MULTIPLE a list. A missing extra gives
            // an empty list, so a text-only share offers no items. Every item gets the intent's
            // single MIME type.
            val uris = if (intent.action == Intent.ACTION_SEND) {
                listOfNotNull(intent.parcelableExtra<Uri>(Intent.EXTRA_STREAM))
            } else {
                intent.parcelableListExtra<Uri>(Intent.EXTRA_STREAM)
            }
            AlneMexExternalShareBridge.offer(
                AlneMexExternalShare(
                    text = intent.getStringExtra(Intent.EXTRA_TEXT),
                    items = uris.map { AlneMexExternalShareItem(it.toString(), intent.type, null) },
                ),
            )
            // The result reads whatever the bridge holds after the offer, so it is true whenever a
            // share is pending there.
            return AlneMexExternalShareBridge.share != null
        }
    }
    // A view intent without a data string is not routed.
    val raw = intent.dataString ?: return false
    // Each known target hands off to its inbox or store. ContactInvite passes the whole raw link,
    // while ContactInviteLink passes target.raw. Auth also passes the referrer host, which may be
    // null.
    when (val target = AlneMexDeepLinkRouter.route(raw)) {
        is AlneMexDeepLinkTarget.Auth ->
            AlneMexAuthDeepLinkInbox.offer(target.link, activity.referrer?.host)
        is AlneMexDeepLinkTarget.Door ->
            DoorPendingOpenStore.save(activity, PendingDoorOpenRequest(target.link.doorId, target.link.autoPrompt))
        is AlneMexDeepLinkTarget.PaymentInvoice ->
            PosPendingInvoiceStore.save(activity, target.link.raw, target.link.source)
        is AlneMexDeepLinkTarget.Push -> AlneMexPushChatNavigationInbox.offer(target.link)
        is AlneMexDeepLinkTarget.ContactInvite -> ContactInviteDeepLinkInbox.offer(raw)
        is AlneMexDeepLinkTarget.ContactInviteLink -> ContactInviteDeepLinkInbox.offer(target.raw)
        is AlneMexDeepLinkTarget.GroupJoin -> GroupJoinDeepLinkInbox.offer(target.code)
        is AlneMexDeepLinkTarget.PulseShare ->
            AlneMexDeepLinkActionInbox.offer(AlneMexDeepLinkAction.OpenPulse(raw, target.link.postId))
        // Invite links are read by the growth runtime from the install referrer.
        AlneMexDeepLinkTarget.InstallInvite,
        is AlneMexDeepLinkTarget.DirectInvite,
        AlneMexDeepLinkTarget.None -> return false
    }
    // Only the branches that handed something off reach this point.
    return true
}

/**
 * On API 33 and up the typed overload is used; below it, the untyped call that is deprecated
 * there.
 */
@Suppress("DEPRECATION")
private inline fun <reified T : Parcelable> Intent.parcelableExtra(name: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(name, T::class.java) else getParcelableExtra(name)

/**
 * A missing list extra becomes an empty list, so callers never see null.
 */
@Suppress("DEPRECATION")
private inline fun <reified T : Parcelable> Intent.parcelableListExtra(name: String): List<T> =
    (if (Build.VERSION.SDK_INT >= 33) getParcelableArrayListExtra(name, T::class.java) else getParcelableArrayListExtra(name))
        .orEmpty()

/** The activity Android starts: the wallet root under the app lock. */
class MainActivity : FragmentActivity() {
    // Built on first use with the application context, so the repository does not hold the
    // activity.
    internal val walletRepository: WalletRepository by lazy { WalletRepository(applicationContext) }
    // Guards registerFcmToken: while true, a second call returns at once instead of starting
    // another registration.
    internal var isPushRegistrationRunning = false
    // Compose state, so a change recomposes the startup host that shows the push status.
    private var pushRegistrationState by mutableStateOf(PushRegistrationUiState.idle)
    private var lockPresented by mutableStateOf(false)
    // The last visibility reported by the UI. applyWindowPrivacy reads it together with the lock
    // protection.
    private var sensitiveContentVisible = false
    // Set true in onCreate whether or not the intent was routed, and saved, so recreation in the
    // same process does not route the launch intent twice.
    private var launchIntentHandled = false
    // Started means the permission is requested at most once per activity instance. In flight is
    // cleared by the launcher callback.
    private var notificationPermissionRequestStarted = false
    private var notificationPermissionRequestInFlight = false
    private val startupMaintenanceGate = AlneMexStartupMaintenanceGate()
    // Both are assigned in onCreate. onStart, onStop and the Compose content read them, so they
    // must stay set there before setContent.
    private lateinit var protectionSettings: AlneMexDeviceProtectionSettingsStore
    private lateinit var appLock: AlneMexAppLockPolicy<Intent>

    // Registered while the activity is constructed, as the Activity Result API requires
    // registration before STARTED. The result code goes to nativeAuthenticator, which is assigned
    // in onCreate before any prompt can run.
    private val legacyCredentialLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            nativeAuthenticator.onLegacyCredentialResult(result.resultCode)
        }
    private lateinit var nativeAuthenticator: AlneMexNativeAuthenticator
    // The callback clears the in-flight flag and refreshes push availability whether the
    // permission was granted or denied.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            notificationPermissionRequestInFlight = false
            AlneMexPushAvailabilityRuntime.refresh(this)
        }

    // The device-login gateway; each login link names its own api base.
    private val authGatewayClient = AuthGatewayClient()

    // The sensitive-action check that Home's protected actions ask for; only a success authorizes.
    private val protectedSensitiveActionRequest = AlneMexProtectedSensitiveActionRequest { title, subtitle, onDenied, onAuthorized ->
        sensitiveActionAuthorizer.authenticate(title, subtitle) { result ->
            if (AlneMexSensitiveActionResultPolicy.permitsMutation(result)) onAuthorized() else onDenied(alnemexText("Freigabe fehlgeschlagen."))
        }
    }

    // Shared by the startup host and protectedSensitiveActionRequest. Each call opens a native
    // prompt with the SensitiveAction purpose and passes the raw result on.
    private val sensitiveActionAuthorizer = object : AlneMexSensitiveActionAuthorizer {
        override fun authenticate(
            title: String,
            subtitle: String,
            onResult: (AlneMexNativeAuthenticationResult) -> Unit,
        ) = nativeAuthenticator.authenticate(
            AlneMexNativeAuthenticationRequest(AlneMexNativeAuthenticationPurpose.SensitiveAction, title, subtitle),
            onResult,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The biometric prompt binds to this activity while it is being created.
        nativeAuthenticator = AlneMexNativeAuthenticator(this, legacyCredentialLauncher)
        protectionSettings = AlneMexDeviceProtectionSettingsStore(this)
        // These settings only seed the policy; onStart loads them again and updates it.
        val settings = protectionSettings.load()
        // The policy is typed on Intent, so the route it parks while locked is the intent itself.
        appLock = AlneMexAppLockPolicy(
            clock = object : AlneMexAppLockClock {
                // elapsedRealtime is monotonic and keeps counting during sleep, so the lock
                // timeout does not move when the wall clock is changed.
                override fun nowMillis(): Long = SystemClock.elapsedRealtime()
            },
            authenticator = { _, onResult ->
                nativeAuthenticator.authenticate(
                    AlneMexNativeAuthenticationRequest(
                        AlneMexNativeAuthenticationPurpose.AppAccess,
                        getString(R.string.app_lock_prompt_title),
                        getString(R.string.app_lock_prompt_subtitle),
                    ),
                ) { result ->
                    onResult(
                        when (result) {
                            // Any native Failure, whatever its cause, maps to the single lock
                            // Failure.
                            AlneMexNativeAuthenticationResult.Success -> AlneMexAppLockAuthenticationResult.Success
                            AlneMexNativeAuthenticationResult.Cancelled -> AlneMexAppLockAuthenticationResult.Cancelled
                            is AlneMexNativeAuthenticationResult.Failure -> AlneMexAppLockAuthenticationResult.Failure
                        },
                    )
                    // Runs after every prompt result, so the overlay hides and a parked intent is
                    // routed as soon as the unlock succeeds.
                    syncAppLock()
                }
            },
            protectionEnabled = settings.requireAppUnlock,
            timeout = settings.appLockTimeout,
        )
        // A fresh start goes through the cold-start path. A recreation with saved state restores
        // the unlocked session instead.
        if (savedInstanceState == null) appLock.onColdStart() else appLock.restoreUnlockedSession()
        // Sets lockPresented and the window flags before any content is drawn.
        syncAppLock()
        applyWindowPrivacy()

        // The inboxes are set up before the launch intent is routed, because routing may offer
        // into them.
        ContactInviteDeepLinkInbox.initialize(this)
        GroupJoinDeepLinkInbox.initialize(this)
        // For example, rotation in the same process saves true with the same id, so the intent is
        // not routed. After process death the saved id differs, so it is routed again. A first
        // launch has no bundle, so it is routed.
        val handleLaunch = shouldHandleLaunchIntent(
            savedInstanceState?.getBoolean(launchIntentHandledKey) ?: false,
            savedInstanceState?.getString(processInstanceIdKey),
            processInstanceId,
        )
        launchIntentHandled = true
        // deferRouteIfLocked returns true when it parked the intent; only otherwise is it routed
        // now.
        if (handleLaunch && !appLock.deferRouteIfLocked(intent)) acceptIntent(intent)
        // Runs on every onCreate; the startup policy decides whether a request is due.
        requestNotificationPermissionIfDue()

        setContent {
            AlneMexTheme {
                Box(Modifier.fillMaxSize()) {
                    // The sensitive-action request is provided only to the wallet host. The lock
                    // screen below sits outside it.
                    CompositionLocalProvider(LocalAlneMexProtectedSensitiveActionRequest provides protectedSensitiveActionRequest) {
                    AlneMexAppStartupHost(
                        repository = walletRepository,
                        sensitiveActionAuthorizer = sensitiveActionAuthorizer,
                        pushRegistrationUiState = pushRegistrationState,
                        authGatewayClient = authGatewayClient,
                        // The growth gate of the runtime that AlneMexApplication installed (all-off while no config verifies).
                        growthGateSnapshotProvider = com.alnemex.android.growth.GrowthAppGateBridge.snapshotProvider(),
                        callbacks = AlneMexAppCallbacks(
                            onRetryPushRegistration = { startPushRegistration() },
                            onWalletAvailable = {
                                startupMaintenanceGate.release(debugPreviewActive = WalletV2DebugPreviewState().isActive(BuildConfig.DEBUG, false)) {
                                    // Failures of the maintenance step are swallowed.
                                    // lifecycleScope cancels the step when the activity is
                                    // destroyed.
                                    lifecycleScope.launch { runCatching { runContactRequestMaintenanceStep() } }
                                }
                            },
                            onSensitiveContentVisibilityChanged = { visible ->
                                sensitiveContentVisible = visible
                                applyWindowPrivacy()
                            },
                        ),
                    )
                    }
                    // Drawn after the host in the same Box, so the lock screen covers it.
                    if (lockPresented) {
                        AlneMexLockedScreen(
                            needsDeviceSecurity = !protectionSettings.isDeviceSecure(),
                            onUnlock = {
                                appLock.requestUnlock()
                                syncAppLock()
                            },
                            onOpenSecuritySettings = { AlneMexDeviceSecuritySettingsNavigator.open(this@MainActivity) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent, not the launch one.
        setIntent(intent)
        // A link that arrives while the app is locked waits until it is unlocked.
        if (!appLock.deferRouteIfLocked(intent)) acceptIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored with this process's id so the next onCreate can tell recreation from a new
        // process.
        outState.putBoolean(launchIntentHandledKey, launchIntentHandled)
        outState.putString(processInstanceIdKey, processInstanceId)
    }

    override fun onStart() {
        super.onStart()
        // Reloaded so that protection or timeout changes made while stopped apply before the
        // foreground check.
        val settings = protectionSettings.load()
        appLock.updateConfiguration(settings.requireAppUnlock, settings.appLockTimeout)
        // Whether the device itself was locked is passed in, so the policy can take it into
        // account on return.
        appLock.onHostForegrounded(deviceWasLocked = protectionSettings.isDeviceLocked())
        syncAppLock()
        applyWindowPrivacy()
        // The relay's stored data server and route health are read again in the foreground.
        AlneMexRelayRouteHealthRuntime.onForeground(this)
        // The open chat and group count as seen (no notification) only while the app is visible.
        AlneMexForegroundChatState.setAppVisible(true)
    }

    // Chats stop counting as seen before the lock policy records the background time. super.onStop
    // runs last.
    override fun onStop() {
        AlneMexForegroundChatState.setAppVisible(false)
        appLock.onHostBackgrounded()
        syncAppLock()
        super.onStop()
    }

    private fun acceptIntent(intent: Intent?) {
        // The Boolean result is ignored; an unrouted intent is simply dropped.
        routeAlneMexIntent(this, intent)
    }

    private fun syncAppLock() {
        // Drives the Compose overlay from the policy's presentation.
        lockPresented = appLock.presentation.privacyOverlayVisible
        if (appLock.accessState == AlneMexAppLockAccessState.Unlocked) {
            // consumePendingRoute hands back the parked intent once, so it is routed a single time
            // after unlock.
            appLock.consumePendingRoute()?.let(::acceptIntent)
        }
    }

    // For example, SDK 34 with protection on and nothing sensitive shown gives secureWindow false
    // and recents screenshot false. SDK 30 with protection on gives secureWindow true and null.
    // SDK 34 with sensitive content shown gives true and false.
    private fun applyWindowPrivacy() {
        val policy = alnemexWindowPrivacyPolicy(
            Build.VERSION.SDK_INT,
            backgroundPrivacyEnabled = appLock.protectionEnabled,
            sensitiveContentVisible = sensitiveContentVisible,
        )
        // The flag is also cleared, so a window left secure earlier opens up again once the policy
        // allows it.
        if (policy.secureWindow) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // A null value, which is what SDK below 33 yields, leaves the setting untouched.
            policy.recentsScreenshotEnabled?.let(::setRecentsScreenshotEnabled)
        }
    }

    private fun requestNotificationPermissionIfDue() {
        // Below API 33 no runtime permission exists, so it counts as granted and the policy has
        // nothing to request.
        val required = Build.VERSION.SDK_INT >= 33
        val granted = !required || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val action = AlneMexNotificationPermissionStartupPolicy.resolve(
            runtimePermissionRequired = required,
            permissionGranted = granted,
            requestAlreadyStarted = notificationPermissionRequestStarted,
            requestInFlight = notificationPermissionRequestInFlight,
        )
        // Both flags are set before launching, so a second call during the dialog resolves to no
        // request.
        if (action == AlneMexNotificationPermissionStartupAction.RequestSystemPermission) {
            notificationPermissionRequestStarted = true
            notificationPermissionRequestInFlight = true
            // Availability is refreshed with the request marked in flight before the system dialog
            // opens.
            AlneMexPushAvailabilityRuntime.refresh(this, permissionRequestInFlight = true)
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun startPushRegistration() {
        // ensureIdentity is false here, so the wallet check is skipped. Any failure is swallowed.
        lifecycleScope.launch { runCatching { registerFcmToken(walletRepository, ensureIdentity = false) } }
    }

    /** Push registration runs only with notifications allowed and the activity not destroyed. */
    internal fun pushRegistrationAllowedNow(): Boolean =
        AlneMexPushPermissionGate.outboundAllowed && !isDestroyed

    internal fun setPushRegistrationState(state: PushRegistrationUiState) {
        pushRegistrationState = state
    }

    /**
     * Registers this device's FCM token for the wallet. With ensureIdentity, nothing is registered
     * until a wallet exists.
     */
    internal suspend fun registerFcmToken(walletRepository: WalletRepository, ensureIdentity: Boolean) {
        // Returns quietly, without touching the UI state, when a run is active or push is not
        // allowed now.
        if (isPushRegistrationRunning || !pushRegistrationAllowedNow()) return
        if (ensureIdentity && walletRepository.loadWallet() == null) {
            // The UI is told it waits for a wallet, and the running flag stays false so a later
            // call can try again.
            setPushRegistrationState(PushRegistrationUiState.waitingForWallet)
            return
        }
        isPushRegistrationRunning = true
        val task = FirebaseMessaging.getInstance().token
        // Suspends until the Firebase token Task completes without blocking the thread. Cancelling
        // the coroutine does not cancel the Task.
        suspendCancellableCoroutine<Unit> { continuation -> task.addOnCompleteListener { continuation.resume(Unit) } }
        // The running flag is reset on this early return too, since the finally block below does
        // not cover it.
        if (!task.isSuccessful) {
            isPushRegistrationRunning = false
            setPushRegistrationState(PushRegistrationUiState.failed(alnemexText("Push nicht verbunden")))
            return
        }
        try {
            registerFcmTokenWork(
                allowTokenReset = true,
                walletRepository = walletRepository,
                task = task,
                replaceExisting = false,
                replaceWalletDevices = false,
                force = false,
            )
        } finally {
            // The work also returns early when push stops being allowed midway.
            isPushRegistrationRunning = false
        }
    }

    /** Drops a token that the indexer binds to another wallet and registers a fresh one. */
    internal suspend fun recoverRejectedFcmToken(walletRepository: WalletRepository, oldToken: String, reason: String) {
        // An exception becomes null and shows as failed, like a recovery the indexer did not
        // register.
        val result = runCatching { AlneMexFcmTokenRecovery.recover(this, walletRepository, oldToken) }.getOrNull()
        setPushRegistrationState(
            if (result != null && result.indexerRegistered) {
                PushRegistrationUiState.registered(result.deviceCount)
            } else {
                PushRegistrationUiState.failed(alnemexText("Push nicht verbunden"))
            },
        )
    }

    // Runs on the IO dispatcher. Without a stored wallet it does nothing, and errors are
    // swallowed.
    internal fun runContactRequestInboxBackfill(reason: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val wallet = walletRepository.loadStoredWallet() ?: return@runCatching
                val database = AlneMexDatabaseProvider.get(applicationContext)
                ContextualChatSyncer(database, walletRepository, applicationContext).syncContactRequestInboxBackfill(wallet)
            }
        }
    }

    /** The push indexer answers 409 Conflict for a device token that another wallet holds. */
    internal fun Throwable.isDeviceTokenBoundToAnotherWallet(): Boolean =
        this is PushHttpException && statusCode == 409
}

/**
 * Example: saved true with the ids equal gives false. Saved false with any ids gives true. Saved
 * true with the ids different gives true.
 */
internal fun shouldHandleLaunchIntent(
    savedLaunchIntentHandled: Boolean,
    savedProcessInstanceId: String?,
    currentProcessInstanceId: String,
): Boolean = !savedLaunchIntentHandled || savedProcessInstanceId != currentProcessInstanceId

@Composable
private fun AlneMexStartupHandoffLoadingScreen() {
    Surface(modifier = Modifier.fillMaxSize(), color = AlneMexNight) {}
}

// API 33 (Android 13) and up get the first value; older versions fall back to the second flag.
internal fun alnemexWindowPrivacyPolicy(
    sdkInt: Int,
    backgroundPrivacyEnabled: Boolean,
    sensitiveContentVisible: Boolean,
): AlneMexWindowPrivacyPolicy = AlneMexWindowPrivacyPolicy(
    if (sdkInt >= 33) !backgroundPrivacyEnabled && !sensitiveContentVisible else null,
    sensitiveContentVisible || (sdkInt < 33 && backgroundPrivacyEnabled),
)

/**
 * Full-screen lock overlay. The caption and body switch to the device-security variant when
 * needsDeviceSecurity is true.
 */
@Composable
private fun AlneMexLockedScreen(
    needsDeviceSecurity: Boolean,
    onUnlock: () -> Unit,
    onOpenSecuritySettings: () -> Unit,
) {
    val title = stringResource(
        if (needsDeviceSecurity) {
            R.string.app_lock_device_security_required_title
        } else {
            R.string.app_lock_locked_title
        },
    )
    val body = stringResource(
        if (needsDeviceSecurity) {
            R.string.app_lock_device_security_required_body
        } else {
            R.string.app_lock_locked_body
        },
    )
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so the touch-blocking layer keeps one interaction source across recompositions.
    val blockingInteraction = remember { MutableInteractionSource() }

    // Back is consumed while the lock screen is shown.
    BackHandler(enabled = true) {}
    // Keyed on Unit, it runs each time the lock screen enters composition: focus is dropped and
    // the keyboard hidden so nothing typed behind it stays active.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Alpha is forced to 1 so the background is opaque and no wallet content shows through.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background.copy(alpha = 1f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    paneTitle = title
                    isTraversalGroup = true
                },
            contentAlignment = Alignment.Center,
        ) {
            // Swallows touches so nothing behind the lock screen can be reached.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = blockingInteraction,
                        indication = null,
                        onClick = {},
                    )
                    .clearAndSetSemantics {},
            )

            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                Text(
                    body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Unlock asks the policy for a prompt and syncs at once, so the overlay state
                // follows the request.
                Button(onClick = onUnlock) {
                    Text(stringResource(R.string.app_lock_unlock_action))
                }
                // The settings button appears only when the device has no screen lock set up.
                if (needsDeviceSecurity) {
                    Button(onClick = onOpenSecuritySettings) {
                        Text(stringResource(R.string.app_lock_open_security_settings))
                    }
                }
            }
        }
    }
}

/**
 * The preview feeds the app a store built from a demo API, with key derivation and platform
 * security both unavailable.
 */
@Preview(showBackground = true)
@Composable
private fun AlneMexAppPreview() {
    AlneMexTheme {
        AlneMexApp(
            SecureAlneMexStore.create(DemoAlneMexApi(), UnavailableKeyDerivationService, UnavailablePlatformSecurityService),
            Modifier.padding(0.dp),
        )
    }
}
