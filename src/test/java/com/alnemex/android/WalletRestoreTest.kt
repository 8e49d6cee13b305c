package com.alnemex.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        fun type(text: String) = findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) {
            it.config.getOrNull(SemanticsActions.SetText) != null
        }!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        clickText(activity, alnemexText("Wiederherstellen"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Importieren") } }

        type(PHRASE.replace(" about", " abuot"))
        clickText(activity, alnemexText("Importieren"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Wallet konnte nicht erstellt werden.") } }
        assertNull(WalletRepository(activity).loadStoredWallet())

        type(PHRASE)
        clickText(activity, alnemexText("Importieren"))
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
