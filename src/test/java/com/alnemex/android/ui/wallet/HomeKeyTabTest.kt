/*
 * Drives the key tab of MainActivity under Robolectric, with each wallet created through
 * WalletRepository before the activity starts. The private helpers build on one another: start
 * paces frames and launches the activity, open switches to the key tab and one of its entries,
 * type finds an editable node by its label and sets its text, and pick answers the file chooser
 * that a button starts. Each test waits in settle for a shown text or a stored value, and several
 * then read the repository or the database directly. Labels go through alnemexText, so they match
 * in whatever language the app shows.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.chat.ChatWallpaperSettingsStore
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.findNode
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureText
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.settle
import com.alnemex.android.shownTexts
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// The Home (key) tab's jobs through MainActivity with wallets from the app's own repository; one
// class a job, since each class runs in a process of its own and the app's singletons live per process.

private val repository get() = WalletRepository(RuntimeEnvironment.getApplication())

/**
 * Creates a Testnet wallet and blocks until it is stored, so the activity finds it on start; the
 * !! ends the test at once if creation returns null.
 */
private fun newWallet() = runBlocking { repository.createWallet(CoreNetwork.Testnet)!! }

/**
 * pacedFrames runs before the activity is built, and setup() then takes it through create, start
 * and resume; a non-null intent arrives as the launch intent, which is how deep links are tested.
 */
private fun start(intent: Intent? = null): Activity {
    pacedFrames()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Both clicks go by shown text: the tab title comes from resources, and the entry from
 * alnemexText, which gives the entry's text in the app's current language.
 */
private fun open(activity: Activity, entry: String) {
    clickText(activity, activity.getString(R.string.tab_key))
    clickText(activity, alnemexText(entry))
}

/**
 * Waits until the label is shown, then takes the first node that can set text and whose own shown
 * texts contain the label exactly; the !! fails the test if no such field exists.
 */
private fun type(activity: Activity, label: String, text: String) {
    settle(activity) { texts -> texts.firstOrNull { it == label } }
    findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { node ->
        node.config.getOrNull(SemanticsActions.SetText) != null && label in shownTexts(node)
    }!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}

/** Clicks [button] and answers the file picker that it opens with [file]. */
private fun pick(activity: Activity, button: String, file: File) {
    // The button must start an activity for a result, because the settle below only ends once
    // Robolectric records such a start.
    clickText(activity, button)
    val request = settle(activity) { shadowOf(activity).nextStartedActivityForResult }
    // Answers that request with RESULT_OK and a file URI, as a document picker would, so the
    // screen reads or writes the given file.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyTabTest {
    @Test
    fun aLoginLinkFromADeepLinkAndFromTheLoginPanelOpensTheAuthWindow() {
        newWallet()
        // The deep link carries a ticket and an approveToken; the same string is typed into the
        // login panel further down, so both entry points handle an identical link.
        val link = "alnemex://login?ticket=T-1&approveToken=token-1"
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // AuthLink's stripped literals leave every link without its api base, so the flow stops
        // before the challenge request; the window opens on that failure.
        val incomplete = alnemexText("Login-Link unvollstaendig")
        // The failure status is the sign that the auth window opened from the deep link.
        settle(activity) { texts -> texts.firstOrNull { it == incomplete } }
        clickText(activity, alnemexText("Scanner schliessen"))
        // The lambda yields true or null, so settle keeps waiting while the failure text is still
        // on screen.
        settle(activity) { texts -> (incomplete !in texts).takeIf { it } }

        open(activity, "Anmeldung per QR oder Link")
        type(activity, alnemexText("Login-Link"), link)
        clickText(activity, alnemexText("Link oeffnen"))
        // The panel path must end in the same incomplete status as the deep link.
        settle(activity) { texts -> texts.firstOrNull { it == incomplete } }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyRecoveryPhraseTest {
    @Test
    fun theRecoveryPhraseShowsOnlyAfterTheDeviceCheck() {
        // The mnemonic kept here is what must stay off screen until the device check passes.
        val created = newWallet()
        val activity = start()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Recovery-Phrase anzeigen"))
        // With no secure lock screen the app asks for one first and never reaches the biometric
        // prompt.
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Richte zuerst eine Displaysperre ein.") } }
        assertFalse(shownTexts(activity).any { created.mnemonic in it })

        // The keyguard is made secure and biometrics made available, so the second tap reaches the
        // prompt.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        clickText(activity, alnemexText("Recovery-Phrase anzeigen"))
        settle(activity) { ShadowBiometricPrompt.getCurrentPrompt() }
        // The phrase stays hidden while the prompt is open and only appears after a successful
        // authentication.
        assertFalse(shownTexts(activity).any { created.mnemonic in it })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle(activity) { texts -> texts.firstOrNull { created.mnemonic in it } }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeySavedWalletsTest {
    @Test
    fun aSavedWalletCanBeSwitchedToAndLogOutLeadsToOnboarding() {
        val first = newWallet().summary
        // Logging out between the two creations leaves the first wallet saved, so the second
        // becomes the active one.
        runBlocking { repository.logoutWallet() }
        val second = newWallet().summary
        val activity = start()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Anmelden"))
        // The saved wallets beside the active one now list the second.
        settle(activity) { texts -> texts.takeIf { second.address in it && first.address !in it } }
        clickText(activity, alnemexText("Zurueck"))
        settle(activity) { texts -> texts.takeIf { first.address in it } }
        // The repository must agree with the screen that the first wallet is now the stored one.
        assertEquals(first.address, repository.loadStoredWallet()?.address)

        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Abmelden"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Neue Wallet erstellen") } }
        // Logging out clears the stored wallet, and the onboarding text confirms it.
        assertNull(repository.loadStoredWallet())
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyBackupTest {
    @Test
    fun aManualBackupIsRefusedWithAWrongPassphraseAndRestoresIntoAnInstallWithoutWallet() {
        newWallet()
        val app = RuntimeEnvironment.getApplication()
        val contacts = AlneMexDatabaseProvider.get(app).contactDao()
        // One contact, conversation and inbound message are seeded, so the backup has rows that
        // the restore can be checked against.
        val contact = ContactEntity("kaspatest:qbackupcontact", "Backup", null, createdAtMillis = 1L, updatedAtMillis = 1L)
        val database = AlneMexDatabaseProvider.get(app)
        runBlocking {
            contacts.upsert(contact)
            ConversationRepository(database).upsertConversation(conversationIdForAddress(contact.address), contact.address)
            MessageRepository(database).insertMessage(conversationIdForAddress(contact.address), contact.address, "Vor dem Backup", "text", "inbound", "txbackup1")
        }
        val activity = start()
        open(activity, "Backup")
        // The backup file lives in the app's files directory, and the same file is used for every
        // restore below.
        val file = File(app.filesDir, "home.alnemex")
        type(activity, alnemexText("Backup-Passwort"), "correct horse")
        pick(activity, alnemexText("Backup exportieren"), file)
        // The status is matched only up to its number: formatting with 0 and cutting at the first
        // "0" gives the text before the count, so any count of entries matches.
        settle(activity) { texts -> texts.firstOrNull { it.startsWith(alnemexText("Backup gespeichert: %1\$d Eintraege.", 0).substringBefore("0")) } }

        type(activity, alnemexText("Backup-Passwort"), "wrong horse")
        // This snapshot makes any text that was not already shown, such as the restore's status,
        // easy to single out.
        val shown = shownTexts(activity)
        pick(activity, alnemexText("Backup wiederherstellen"), file)
        // The status that replaces the export's is the refusal.
        val refused = settle(activity) { texts -> texts.firstOrNull { it !in shown && "horse" !in it } }
        // The refusal must not start like the success status; the assertion message shows the
        // refused text.
        assertFalse(refused, refused.startsWith(alnemexText("Backup wiederhergestellt: %1\$d Eintraege.", 0).substringBefore("0")))

        // With its passphrase the backup restores into this wallet, and the chat shows its message
        // again: its timeline is projected anew from the restored rows.
        database.openHelper.writableDatabase.execSQL("DELETE FROM messages")
        type(activity, alnemexText("Backup-Passwort"), "correct horse")
        pick(activity, alnemexText("Backup wiederherstellen"), file)
        settle(activity) { texts -> texts.firstOrNull { it.startsWith(alnemexText("Backup wiederhergestellt: %1\$d Eintraege.", 0).substringBefore("0")) } }
        clickText(activity, alnemexText("Zurueck"))
        clickText(activity, activity.getString(R.string.tab_chats))
        // The contact row is found by the fragments "qb" and "ontact" of kaspatest:qbackupcontact,
        // not by the whole address.
        clickText(activity, settle(activity) { texts -> texts.firstOrNull { "qb" in it && it.endsWith("ontact") } })
        // Waits for the restored message and the 0/4000 text together, so the open conversation
        // shows it.
        settle(activity) { texts -> texts.takeIf { "Vor dem Backup" in it && "0/4000" in it } }
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()

        // Without the wallet and its rows, the backup comes back through the start's restore screen.
        open(activity, "Wallet und Recovery-Phrase")
        // The wallet and then the contact rows are deleted, so the restore runs as in an install
        // without a wallet.
        clickText(activity, alnemexText("Wallet loeschen"))
        clickText(activity, alnemexText("Endgueltig loeschen"))
        database.openHelper.writableDatabase.execSQL("DELETE FROM contacts")
        // The onboarding restore texts come from this fixture in the system language, and the !!
        // fails if none is given.
        val copy = ContactGrowthFirstRunFixtureText.copy(activity, AlneMexAppLanguage.System)!!
        clickText(activity, alnemexText("Wiederherstellen"))
        clickText(activity, copy.restoreAlneMexBackupAction)
        pick(activity, alnemexText("Backup-Datei waehlen"), file)
        type(activity, copy.password, "correct horse")
        clickText(activity, copy.restoreAction)
        // Ends once the contact row is back in the database.
        settle(activity) { runBlocking { contacts.get(contact.address) } }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyDeleteWalletTest {
    @Test
    fun deletingTheWalletLeadsToOnboarding() {
        newWallet()
        val activity = start()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Wallet loeschen"))
        clickText(activity, alnemexText("Endgueltig loeschen"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Neue Wallet erstellen") } }
        // Deleting the wallet removes it from storage as well as from the screen.
        assertNull(repository.loadStoredWallet())
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyLanguageTest {
    @Test
    fun theLanguageSwitchChangesTheShownTexts() {
        newWallet()
        val activity = start()
        val before = alnemexText("Sprache")
        // The app must not start in German, or the switch below would change nothing visible.
        assertNotEquals("Sprache", before)
        open(activity, "Sprache")
        clickText(activity, "de")
        // The switch counts as done only when the German word shows and the earlier text is gone.
        settle(activity) { texts -> texts.takeIf { "Sprache" in it && before !in it } }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyPushTest {
    @Test
    fun pushRegistrationShowsTheStatusThatTheActivityPublishes() {
        newWallet()
        val activity = start() as MainActivity
        open(activity, "Push-Benachrichtigungen")
        val registered = PushRegistrationUiState.registered(2)
        // The state is pushed in through the activity, and the screen must show both its title and
        // its detail.
        activity.setPushRegistrationState(registered)
        settle(activity) { texts -> texts.firstOrNull { it == registered.title } }
        assertTrue(registered.detail in shownTexts(activity))
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeKeyWallpaperTest {
    @Test
    fun theChatWallpaperStartsFromItsStoreAndAPickedSkinIsStored() {
        newWallet()
        val store = ChatWallpaperSettingsStore(RuntimeEnvironment.getApplication())
        // These stored preferences are what the screen has to load on start; the picked skin must
        // keep the false flag and the 40 brightness.
        store.saveGlobalPreferences(ChatWallpaperSkin.None, false, 40)
        val activity = start()
        open(activity, "Chat-Hintergrund")
        clickText(activity, "${alnemexText("Hintergrund")} 6")
        // The stored brightness comes back with the picked skin only if the start loaded it.
        val stored = settle(activity) { store.loadGlobalPreferences().takeIf { it.skin == ChatWallpaperSkin.Wallpaper06Large } }
        assertEquals(listOf(false, 40, 2L), listOf(stored.profileAvatarWallpapersEnabled, stored.profileAvatarWallpaperBrightnessPercent, stored.mutationRevision))
    }
}
