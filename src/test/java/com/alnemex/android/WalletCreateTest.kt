package com.alnemex.android

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A new wallet through MainActivity (onboarding, the seed-phrase backup, Home), with the app's own WalletRepository, store and guard. */
@RunWith(RobolectricTestRunner::class)
class WalletCreateTest {
    @Test
    fun aNewWalletShowsItsSeedPhraseThenHomeAndTheNextStartOpensOnIt() {
        pacedFrames()
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, alnemexText("Neue Wallet erstellen"))
        val phrase = settle(activity) { texts -> texts.firstOrNull { it.matches(Regex("([a-z]+ ){11}[a-z]+( [a-z]+){0,12}")) } }
        val address = WalletRepository(activity).loadStoredWallet()!!.address
        // The backup step writes the first encrypted backup under the password given there.
        typeText(activity, "backup-passwort")
        clickText(activity, alnemexText("Weiter"))
        clickText(activity, activity.getString(R.string.tab_key))
        settle(activity) { texts -> texts.firstOrNull { address in it } }
        assertTrue(phrase !in shownTexts(activity))

        // A new start over the same app data opens on Home with that wallet.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, activity.getString(R.string.tab_key))
        settle(activity) { texts -> texts.firstOrNull { address in it } }
        assertTrue(alnemexText("Neue Wallet erstellen") !in shownTexts(activity))
    }
}
