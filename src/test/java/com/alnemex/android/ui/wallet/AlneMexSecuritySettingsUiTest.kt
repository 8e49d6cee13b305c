/*
 * Hosts AlneMexDeviceProtectionPanel alone in a plain ComponentActivity and reads the texts its
 * semantics tree shows. With the shadow KeyguardManager not yet reporting a secure device, the
 * panel shows the unavailable description and the "Configure device security" action. The test
 * then marks the device secure, pauses and resumes the activity, and polls until the available
 * description appears and the action is gone. The shadow must change before the resume so the
 * recheck sees the new state.
 */
package com.alnemex.android.ui.wallet

import android.app.KeyguardManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.alnemex.android.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.alnemex.android.composeRoot
import com.alnemex.android.shownTexts

@RunWith(RobolectricTestRunner::class)
class AlneMexSecuritySettingsUiTest {
    @Test
    fun deviceProtectionPanelShowsItsStringResourcesAndRechecksTheScreenLockOnResume() {
        // setContent also needs the libraries' own R ids (view-tree owners, Compose view tags).
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { AlneMexDeviceProtectionPanel() }
        // Idling runs the posted main-looper work, so the first composition exists before any text
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        val unsecured = shownTexts(activity)
        // The list is the failure message, so a failed check shows everything that was on screen.
        assertTrue("$unsecured", activity.getString(R.string.device_protection_unavailable_description) in unsecured)
        assertTrue("$unsecured", "Configure device security" in unsecured)

        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        controller.pause().resume()
        // The resume recheck recomposes on a later frame: wait (up to ~4 s) for it.
        val securedDescription = activity.getString(R.string.device_protection_available_description)
        var secured = shownTexts(activity)
        // This allows at most 200 rounds of 20 ms each. The loop breaks as soon as the description
        // shows, and the asserts below report if it never did.
        for (attempt in 0 until 200) {
            if (securedDescription in secured) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            secured = shownTexts(activity)
        }
        assertTrue("$secured", securedDescription in secured)
        assertFalse("$secured", "Configure device security" in secured)
    }

    /**
     * Finds the Compose root under the decor view and collects texts from its unmerged semantics
     * tree.
     */
    private fun shownTexts(activity: ComponentActivity): List<String> {
        val texts = mutableListOf<String>()
        // The argument is a semantics node, so Kotlin resolves this call to the imported
        // shownTexts, not to this function.
        texts += shownTexts(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }
}
