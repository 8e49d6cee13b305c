/*
 * Tracks whether the host app is locked, authenticating or unlocked, driven by lifecycle and
 * dialog callbacks from the host. Going to the background records either a timed session or a
 * marker that an own system dialog or authentication was showing. Coming back compares elapsed
 * time against the timeout, plus any observed device lock, to decide whether to lock and prompt.
 * Each authentication gets a number, so a callback from an attempt that was cleared is ignored.
 * The presentation and the pending route both read the access state, so a route deferred while
 * locked is handed out only after unlock.
 */
package com.alnemex.android.security

internal class AlneMexAppLockPolicy<Route : Any>(
    private val clock: AlneMexAppLockClock,
    private val authenticator: AlneMexAppLockAuthenticator,
    protectionEnabled: Boolean,
    timeout: AlneMexAppLockTimeout = AlneMexAppLockTimeout.ThirtySeconds,
) {
    private sealed interface BackgroundSession {
        data class Normal(val startedAtMillis: Long) : BackgroundSession

        /** The host went to the background while its own system dialog or authentication was showing. */
        data object OwnSystemDialog : BackgroundSession
    }

    private var backgroundSession: BackgroundSession? = null
    var protectionEnabled: Boolean = protectionEnabled
        private set
    var timeout: AlneMexAppLockTimeout = timeout
        private set
    var accessState: AlneMexAppLockAccessState = if (protectionEnabled) {
        AlneMexAppLockAccessState.Locked
    } else {
        AlneMexAppLockAccessState.Unlocked
    }
        private set

    // Tokens of the host's own system dialogs that are currently showing.
    private var hostForeground = true
    private val activeOwnSystemDialogs = linkedSetOf<AlneMexOwnSystemDialogToken>()
    private var activeAuthenticationAttempt: Long? = null
    private var nextAuthenticationAttempt = 0L
    private var pendingRoute: Route? = null
    private var deviceLockObserved = false

    /**
     * The overlay shows whenever protection is on and the host is either backgrounded or not
     * unlocked; unlocked but backgrounded still shows it.
     */
    val presentation: AlneMexAppLockPresentation
        get() {
            val visible = protectionEnabled &&
                (!hostForeground || accessState != AlneMexAppLockAccessState.Unlocked)

            return AlneMexAppLockPresentation(
                privacyOverlayVisible = visible,
                blocksInteraction = visible,
            )
        }

    fun onColdStart() {
        hostForeground = true
        backgroundSession = null
        deviceLockObserved = false

        if (!protectionEnabled) {
            unlockWithoutAuthentication()
        } else {
            forceLock()
            requestUnlock()
        }
    }

    fun restoreUnlockedSession() {
        hostForeground = true
        backgroundSession = null
        deviceLockObserved = false
        unlockWithoutAuthentication()
    }

    fun onOwnSystemDialogStarted(): AlneMexOwnSystemDialogToken =
        AlneMexOwnSystemDialogToken().also(activeOwnSystemDialogs::add)

    /**
     * Only turns the OwnSystemDialog marker into a timed session when the token was active, the
     * host is still backgrounded, no other dialog remains and no device lock was seen; otherwise
     * the call only removes the token.
     */
    fun onOwnSystemDialogFinished(token: AlneMexOwnSystemDialogToken) {
        if (!activeOwnSystemDialogs.remove(token) ||
            !protectionEnabled ||
            hostForeground ||
            activeOwnSystemDialogs.isNotEmpty() ||
            deviceLockObserved ||
            backgroundSession != BackgroundSession.OwnSystemDialog
        ) {
            return
        }

        // The timed background period starts once the last own system dialog has finished.
        backgroundSession = BackgroundSession.Normal(clock.nowMillis())
    }

    fun onHostBackgrounded() {
        hostForeground = false
        if (!protectionEnabled) {
            backgroundSession = null
            return
        }

        // While a dialog or authentication is showing, no timer starts, so leaving for a system
        // prompt does not count against the timeout.
        backgroundSession = if (
            activeOwnSystemDialogs.isEmpty() &&
            accessState != AlneMexAppLockAccessState.Authenticating
        ) {
            BackgroundSession.Normal(clock.nowMillis())
        } else {
            BackgroundSession.OwnSystemDialog
        }
    }

    /**
     * Locks and asks for authentication when the device was locked or the background timeout
     * has elapsed.
     */
    fun onHostForegrounded(deviceWasLocked: Boolean = false) {
        val pendingSession = backgroundSession
        backgroundSession = null
        hostForeground = true

        if (!protectionEnabled) {
            deviceLockObserved = false
            unlockWithoutAuthentication()
            return
        }

        // With ThirtySeconds, backgrounded at 10_000 and foregrounded at 45_000 gives 35_000
        // elapsed, so it locks; the OwnSystemDialog marker never locks by time alone.
        val shouldLock = deviceWasLocked ||
            deviceLockObserved ||
            (
                pendingSession as? BackgroundSession.Normal
            )?.let { session -> timeout.hasElapsed(session.startedAtMillis, clock.nowMillis()) } == true
        // Cleared after use so one device lock affects only the next foregrounding.
        deviceLockObserved = false

        if (shouldLock) {
            forceLock()
            requestUnlock()
        }
    }

    fun onDeviceLocked() {
        if (!protectionEnabled) return
        // Locks without prompting; the flag makes the next foregrounding lock and prompt
        // regardless of the timeout.
        deviceLockObserved = true
        forceLock()
    }

    fun requestUnlock() {
        if (!protectionEnabled) {
            unlockWithoutAuthentication()
            return
        }
        if (!hostForeground || accessState == AlneMexAppLockAccessState.Unlocked) return
        // Only one prompt runs at a time; repeated calls while one is outstanding start no second
        // authenticate call.
        if (activeAuthenticationAttempt != null) return

        accessState = AlneMexAppLockAccessState.Authenticating
        // Attempt numbers only grow, so an older attempt's result fails the match in
        // completeAuthentication.
        val attempt = nextAuthenticationAttempt + 1L
        nextAuthenticationAttempt = attempt
        activeAuthenticationAttempt = attempt

        authenticator.authenticate(
            AlneMexAppLockAuthenticationRequest(),
        ) { result ->
            completeAuthentication(attempt, result)
        }
    }

    fun updateConfiguration(
        protectionEnabled: Boolean,
        timeout: AlneMexAppLockTimeout = this.timeout,
    ) {
        // The timeout is stored even when the enabled flag is unchanged; enabling locks at once
        // and prompts only if the host is foregrounded.
        this.timeout = timeout
        if (this.protectionEnabled == protectionEnabled) return

        this.protectionEnabled = protectionEnabled
        if (!protectionEnabled) {
            deviceLockObserved = false
            backgroundSession = null
            unlockWithoutAuthentication()
        } else {
            forceLock()
            requestUnlock()
        }
    }

    /**
     * Returns true when the route was stored; another call while locked replaces the earlier
     * route.
     */
    fun deferRouteIfLocked(route: Route): Boolean {
        if (!protectionEnabled || accessState == AlneMexAppLockAccessState.Unlocked) return false
        pendingRoute = route
        return true
    }

    /**
     * Returns null while locked; otherwise hands out the stored route once and clears it.
     */
    fun consumePendingRoute(): Route? {
        if (protectionEnabled && accessState != AlneMexAppLockAccessState.Unlocked) return null
        return pendingRoute.also { pendingRoute = null }
    }

    private fun completeAuthentication(
        attempt: Long,
        result: AlneMexAppLockAuthenticationResult,
    ) {
        // Drops results from an attempt that forceLock or unlockWithoutAuthentication already
        // cleared.
        if (activeAuthenticationAttempt != attempt) return
        activeAuthenticationAttempt = null

        accessState = when (result) {
            AlneMexAppLockAuthenticationResult.Success -> AlneMexAppLockAccessState.Unlocked
            // Cancel and failure both leave the state Locked with no retry; the host must call
            // requestUnlock again.
            AlneMexAppLockAuthenticationResult.Cancelled,
            AlneMexAppLockAuthenticationResult.Failure -> AlneMexAppLockAccessState.Locked
        }
    }

    private fun forceLock() {
        activeAuthenticationAttempt = null
        accessState = AlneMexAppLockAccessState.Locked
    }

    private fun unlockWithoutAuthentication() {
        activeAuthenticationAttempt = null
        accessState = AlneMexAppLockAccessState.Unlocked
    }
}
