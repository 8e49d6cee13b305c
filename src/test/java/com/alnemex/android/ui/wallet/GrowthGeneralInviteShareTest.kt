/*
 * Tests launchGrowthGeneralInviteShare, which takes a context, an invite payload and a fallback
 * message, and returns whether a share was started. In the first case it runs on a real
 * Robolectric activity, and the recorded intent must be a chooser that wraps a plain-text
 * ACTION_SEND carrying the payload text. In the second case the context has no share target, so
 * the call must return false and show the fallback message as a toast.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import com.alnemex.android.growth.GrowthGeneralInviteSharePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GrowthGeneralInviteShareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val payload = GrowthGeneralInviteSharePayload(text = "Join me: https://linkapp.example/invite", chooserTitle = "Invite")

    @Test
    fun sharesTheInviteTextThroughAChooser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(launchGrowthGeneralInviteShare(activity, payload, "unavailable"))
        // Robolectric records the intent that launchGrowthGeneralInviteShare started, so the test
        // can inspect it without any app opening.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent under EXTRA_INTENT, and the class-typed
        // overload reads it back as an Intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(payload.text, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun noShareTargetShowsTheUnavailableToast() {
        // A device without any app that takes ACTION_SEND.
        val noTargets = object : ContextWrapper(app) {
            // Every startActivity call on this wrapper throws, as on a device where nothing
            // resolves the intent.
            override fun startActivity(intent: Intent?) = throw ActivityNotFoundException()
        }
        assertFalse(launchGrowthGeneralInviteShare(noTargets, payload, "unavailable"))
        // The toast text is exactly the third argument, so the message comes from the caller and
        // not from a resource.
        assertEquals("unavailable", ShadowToast.getTextOfLatestToast())
    }
}
