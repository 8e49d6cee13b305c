package com.alnemex.android

import android.view.WindowManager
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureText
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Restore through MainActivity, with the app's own WalletRepository, store and guard. */
@RunWith(RobolectricTestRunner::class)
class WalletRestoreTest {
    @Test
    fun aValidPhraseGivesItsOwnAddressAndAMistypedOneIsRefused() {
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun type(text: String) = typeText(activity, text)
        // Restore leads to the restore choices, and the recovery phrase to the import.
        fun openImport() {
            clickText(activity, alnemexText("Wiederherstellen"))
            clickText(activity, ContactGrowthFirstRunFixtureText.copy(activity, AlneMexAppLanguage.System)!!.restoreWalletSeedAction)
            settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Importieren") } }
        }
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        openImport()
        assertTrue(secure())
        // System back leaves the import for the first screen (WalletScreenBackNavigationPolicy), not the
        // app, and the window is no longer kept from screenshots.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Wiederherstellen") } }
        assertFalse(activity.isFinishing || secure())
        openImport()

        type(PHRASE.replace(" about", " abuot"))
        clickText(activity, alnemexText("Importieren"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Wallet konnte nicht erstellt werden.") } }
        assertNull(WalletRepository(activity).loadStoredWallet())

        type(PHRASE)
        clickText(activity, alnemexText("Importieren"))
        type("backup-passwort")
        clickText(activity, alnemexText("Weiter"))
        clickText(activity, activity.getString(R.string.tab_key))
        settle(activity) { texts -> texts.firstOrNull { it == ADDRESS } }
        assertEquals(ADDRESS, WalletRepository(activity).loadStoredWallet()!!.address)
    }

    private companion object {
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        const val ADDRESS = "kaspa:qqd6e65yefepe9wk0m9vuxdufxd80sphy67gwwd0vdaumzdt4tc9s3qt0lqeh"
    }
}
