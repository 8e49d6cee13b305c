package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.alnemex.android.R
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.chat.TranslationLanguageCatalog
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.AlneMexLocalProfileSettings
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.ProfileAvatarKindV2
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

// The Home (key) tab's profile, relay and translation-language panels through MainActivity; one class a job (one start a process).

/** Runs [step] and waits for the toast that a prepared avatar shows. */
private fun RequestsTabDriver.prepared(step: () -> Unit) {
    val shown = ShadowToast.shownToastCount()
    step()
    waitFor { ShadowToast.shownToastCount() > shown }
    // The editor's inputs come back once the prepared avatar is composed.
    repeat(3) { frames() }
    assertEquals(alnemexText("Profilbild vorbereitet. Bitte speichern."), ShadowToast.getTextOfLatestToast())
}

private fun RequestsTabDriver.openHome(entry: String) {
    click(activity.getString(R.string.tab_key))
    click(alnemexText(entry))
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeKeyProfileTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aLegacyEmojiIsMigratedAndAnEmojiThenAPickedImageBecomeTheSignedAvatarOfTheSavedProfile() = with(host) {
        val own = wallet()
        val store = AlneMexProfileStore(app)
        // A profile from before avatar images: its emoji is drawn as the avatar image once the wallet loads.
        runBlocking(Dispatchers.IO) { store.saveLocal(own.address, AlneMexLocalProfileSettings(displayName = "Old", avatarEmoji = "🙂")) }
        start()
        waitFor { store.loadLocal(own.address).avatarImagePath != null }
        openHome("Profil")
        typeInto(copy.get(ContactProfileHubTextKey.ProfileNameLabel), "Alice")
        click(copy.get(ContactProfileHubTextKey.ProfileEmojiAction))
        typeInto(alnemexText("Emoji"), "🙂")
        prepared { click(alnemexText("Speichern")) }
        click(copy.get(ContactProfileHubTextKey.ProfileEditSave))
        waitFor { store.loadLocal(own.address).avatarStateV2 != null }
        awaitShown(alnemexText("Profil gespeichert."))
        val emoji = store.loadLocal(own.address)
        assertEquals("Alice", emoji.displayName)
        // The emoji is drawn to the avatar image, and the avatar state is signed by the wallet.
        assertEquals(ProfileAvatarKindV2.Image, emoji.avatarStateV2?.kind)

        val photo = File(app.cacheDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click(copy.get(ContactProfileHubTextKey.ProfilePhotoAction))
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The avatar editor places the image; its Save prepares the avatar image.
        awaitShown(alnemexText("Profilbild ausrichten"))
        prepared { click(alnemexText("Speichern")) }
        click(copy.get(ContactProfileHubTextKey.ProfileEditSave))
        // The picked image is now the signed avatar.
        waitFor { store.loadLocal(own.address).avatarStateV2?.contentSha256Hex.let { it != null && it != emoji.avatarStateV2!!.contentSha256Hex } }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyRelayTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aDataServerIsSavedOnlyOnceItsConnectionTestPasses() = with(host) {
        wallet()
        start()
        openHome("Relay-Freigabe")
        val store = RelayDataServerSettingsStore(app)
        val success = alnemexText("Verbindung erfolgreich: %s (%d ms). Datenserver ist aktiv.", "\u0000", 0).substringBefore("\u0000")
        val test = alnemexText("Pruefen und speichern")
        typeInto("URL", "https://unknown.relay.example/media")
        val before = texts()
        click(test)
        // The failed test shows its error beside the button, and nothing is saved.
        waitFor { test in texts() && texts().any { it !in before } }
        assertNull(store.load())

        typeInto("URL", "https://us-direct.relay.example/media")
        click(alnemexText("Pruefen und speichern"))
        waitFor { texts().any { it.startsWith(success) } }
        assertTrue(store.load()!!.isVerified)
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyTranslationTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun theOutgoingLanguageIsPickedAndClearedAgain() = with(host) {
        wallet()
        start()
        openHome("Uebersetzungssprachen")
        val store = ChatTranslationSettingsStore(app)
        val english = TranslationLanguageCatalog.displayName("en")
        // Both languages start unset; the first row is the outgoing one.
        click(alnemexText("Nicht gesetzt"))
        awaitShown(alnemexText("Sprache suchen"))
        click(english)
        waitFor { store.load().defaults.outgoingTargetLanguageCode == "en" }
        click(english)
        awaitShown(alnemexText("Sprache suchen"))
        click(alnemexText("Nicht gesetzt"))
        waitFor { store.load().defaults.outgoingTargetLanguageCode == null }
    }
}
