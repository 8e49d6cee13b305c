package com.alnemex.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import com.alnemex.android.pos.PosPendingInvoiceStore
import com.alnemex.android.settings.AlneMexDeviceProtectionSettings
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// The first start runs first: the other starts leave the app's background work running in this JVM.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun aFirstStartWithoutAWalletOffersToCreateOrRestoreOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = settledTexts(activity, alnemexText("Neue Wallet erstellen"))
        assertTrue("$texts", alnemexText("Neue Wallet erstellen") in texts)
        assertTrue("$texts", alnemexText("Wiederherstellen") in texts)
    }

    @Test
    fun aPaymentLinkWaitsInThePosInboxAndAnUnknownLinkIsRefused() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("alnemex://pay/inv-42"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("alnemex://pay/inv-42", PosPendingInvoiceStore.consume(activity)?.rawLink)
        assertFalse(routeAlneMexIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("alnemex://nowhere/at-all"))))
    }

    @Test
    fun anAppLockWithoutDeviceSecurityShowsTheLockScreenAndItsNotice() {
        val app = RuntimeEnvironment.getApplication()
        AlneMexDeviceProtectionSettingsStore(app).save(AlneMexDeviceProtectionSettings(requireAppUnlock = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = activity.getString(R.string.app_lock_device_security_required_title)
        val texts = settledTexts(activity, title)
        assertTrue("$texts", title in texts)
    }

    private fun settledTexts(activity: MainActivity, expected: String): List<String> {
        // The start loads the wallet off the main thread: wait (up to ~10 s) for the expected text.
        val texts = mutableListOf<String>()
        for (attempt in 0 until 500) {
            // Advancing the looper's clock also runs the frames the start waits for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            texts.clear()
            // Under load the content view may not be attached yet on the first frames: none shown then.
            texts += shownTexts(activity)
            if (expected in texts) break
            Thread.sleep(20)
        }
        return texts
    }
}
