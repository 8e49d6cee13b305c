/*
 * Checks that app-lock settings saved to and read back from AlneMexDeviceProtectionSettingsStore
 * drive an AlneMexAppLockPolicy through a cold start, a cancelled and then a successful unlock,
 * and two background and foreground cycles. A fake clock reads the mutable `now`. The
 * authenticator takes scripted results from a queue and counts prompts, so each prompt consumes
 * exactly one answer, in order.
 */
package com.alnemex.android.security

import com.alnemex.android.settings.AlneMexDeviceProtectionSettings
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexAppLockPolicyTest {
    @Test
    fun storedLockSettingsHoldRouteUntilUnlockAndRelockAfterTimeout() {
        val store = AlneMexDeviceProtectionSettingsStore(RuntimeEnvironment.getApplication())
        store.save(AlneMexDeviceProtectionSettings(requireAppUnlock = true, appLockTimeout = AlneMexAppLockTimeout.OneMinute))
        val settings = store.load()
        // Fake time in milliseconds, read by the clock below; moving it forward between
        // backgrounding and foregrounding is how the test simulates time spent away from the app.
        var now = 1_000L
        // Prompt outcomes in call order: the cold-start prompt gets Cancelled and requestUnlock
        // gets Success. removeFirst throws on an empty queue, so any prompt the test does not
        // expect fails it.
        val answers = ArrayDeque(listOf(AlneMexAppLockAuthenticationResult.Cancelled, AlneMexAppLockAuthenticationResult.Success))
        var prompts = 0
        val policy = AlneMexAppLockPolicy<String>(
            clock = object : AlneMexAppLockClock { override fun nowMillis() = now },
            authenticator = { _, onResult -> prompts += 1; onResult(answers.removeFirst()) },
            protectionEnabled = settings.requireAppUnlock,
            timeout = settings.appLockTimeout,
        )

        // The user cancels the first prompt: content stays covered and the deep link waits.
        policy.onColdStart()
        assertEquals(AlneMexAppLockAccessState.Locked, policy.accessState)
        assertTrue(policy.presentation.privacyOverlayVisible)
        // While locked, the route is held rather than opened, and consuming it yields null until
        // an unlock succeeds.
        assertTrue(policy.deferRouteIfLocked("alnemex://door/open"))
        assertNull(policy.consumePendingRoute())

        policy.requestUnlock()
        assertEquals(AlneMexAppLockAccessState.Unlocked, policy.accessState)
        assertEquals("alnemex://door/open", policy.consumePendingRoute())

        policy.onHostBackgrounded()
        // 59,999 ms is one below the one-minute timeout, so foregrounding must not relock; the
        // answer queue is empty here, so a prompt would throw.
        now += 59_999L
        policy.onHostForegrounded()
        assertFalse(policy.presentation.privacyOverlayVisible)

        policy.onHostBackgrounded()
        // Exactly 60,000 ms away reaches the timeout, so foregrounding prompts again, and the
        // queued Failure keeps the policy locked.
        now += 60_000L
        answers.addLast(AlneMexAppLockAuthenticationResult.Failure)
        policy.onHostForegrounded()
        // Three prompts in all: the cold start, the explicit unlock and the relock after the
        // timeout.
        assertEquals(3, prompts)
        assertEquals(AlneMexAppLockAccessState.Locked, policy.accessState)
    }
}
