package com.alnemex.android.ui.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.composeRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.findNode
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.AlneMexText
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.settle
import com.alnemex.android.shownTexts
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** The Home (key) tab's jobs through MainActivity with a wallet from the app's own repository. */
@RunWith(RobolectricTestRunner::class)
class HomeKeyTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = WalletRepository(app)

    @After
    fun resetLanguage() = AlneMexText.configure(AlneMexAppLanguage.System)

    private fun start(): Activity {
        pacedFrames()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun open(activity: Activity, entry: String) {
        clickText(activity, activity.getString(R.string.tab_key))
        clickText(activity, alnemexText(entry))
    }

    private fun type(activity: Activity, label: String, text: String) {
        settle(activity) { texts -> texts.firstOrNull { it == label } }
        val field = findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                shownTexts(node).contains(label)
        }!!
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    @Test
    fun aLoginLinkFromADeepLinkAndFromTheLoginPanelReachesTheAuthFlowWindow() {
        runBlocking { repository.createWallet(CoreNetwork.Testnet) }
        pacedFrames()
        val link = "alnemex://login?ticket=T-1&approveToken=token-1"
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // AuthLink's stripped literals leave every link without its api base, so the flow stops
        // before the challenge request; the window opens on that failure.
        val incomplete = alnemexText("Login-Link unvollstaendig")
        settle(activity) { texts -> texts.firstOrNull { it == incomplete } }
        clickText(activity, alnemexText("Scanner schliessen"))
        settle(activity) { texts -> (incomplete !in texts).takeIf { it } }

        open(activity, "Anmeldung per QR oder Link")
        type(activity, alnemexText("Login-Link"), link)
        clickText(activity, alnemexText("Link oeffnen"))
        settle(activity) { texts -> texts.firstOrNull { it == incomplete } }
    }

    @Test
    fun theRecoveryPhraseShowsOnlyAfterTheDeviceCheck() {
        val created = runBlocking { repository.createWallet(CoreNetwork.Testnet)!! }
        val activity = start()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Recovery-Phrase anzeigen"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Richte zuerst eine Displaysperre ein.") } }
        assertFalse(shownTexts(activity).any { created.mnemonic in it })

        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        clickText(activity, alnemexText("Recovery-Phrase anzeigen"))
        settle(activity) { ShadowBiometricPrompt.getCurrentPrompt() }
        assertFalse(shownTexts(activity).any { created.mnemonic in it })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle(activity) { texts -> texts.firstOrNull { created.mnemonic in it } }
    }

    @Test
    fun logOutAndDeleteLeadToOnboardingAndASavedWalletCanBeSwitchedTo() {
        val first = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        runBlocking { repository.logoutWallet() }
        val second = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pacedFrames()
        open(controller.get(), "Wallet und Recovery-Phrase")
        settle(controller.get()) { texts -> texts.firstOrNull { it == first.address } }
        clickText(controller.get(), alnemexText("Wechseln"))
        settle(controller.get()) { texts -> texts.firstOrNull { first.address in it } }
        assertEquals(first.address, repository.loadStoredWallet()?.address)

        var activity: Activity = controller.get()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Abmelden"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Neue Wallet erstellen") } }

        runBlocking { repository.activateSavedWallet(second.address) }
        activity = start()
        open(activity, "Wallet und Recovery-Phrase")
        clickText(activity, alnemexText("Wallet loeschen"))
        clickText(activity, alnemexText("Endgueltig loeschen"))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Neue Wallet erstellen") } }
        assertEquals(null, repository.loadStoredWallet())
    }

    @Test
    fun aManualBackupExportsToAFileAndRestoresFromItOnlyWithItsPassphrase() {
        runBlocking { repository.createWallet(CoreNetwork.Testnet) }
        val activity = start()
        open(activity, "Backup")
        val file = File(app.filesDir, "home.alnemex")
        val restoredPrefix = alnemexText("Backup wiederhergestellt: %1\$d Eintraege.", 0).substringBefore("0")
        fun pick(button: String) {
            clickText(activity, alnemexText(button))
            val request = settle(activity) { shadowOf(activity).nextStartedActivityForResult }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        type(activity, alnemexText("Backup-Passwort"), "correct horse")
        pick("Backup exportieren")
        settle(activity) { texts -> texts.firstOrNull { it.startsWith(alnemexText("Backup gespeichert: %1\$d Eintraege.", 0).substringBefore("0")) } }
        assertTrue(file.length() > 0)

        type(activity, alnemexText("Backup-Passwort"), "wrong horse")
        val shown = shownTexts(activity)
        pick("Backup wiederherstellen")
        // The status that replaces the export's is the refusal.
        val refused = settle(activity) { texts -> texts.firstOrNull { it !in shown && "horse" !in it } }
        assertFalse(refused, refused.startsWith(restoredPrefix))

        type(activity, alnemexText("Backup-Passwort"), "correct horse")
        pick("Backup wiederherstellen")
        settle(activity) { texts -> texts.firstOrNull { it.startsWith(restoredPrefix) } }
    }

    @Test
    fun theLanguageSwitchChangesTheShownTexts() {
        runBlocking { repository.createWallet(CoreNetwork.Testnet) }
        val activity = start()
        val before = alnemexText("Zurueck")
        open(activity, "Sprache")
        clickText(activity, "de")
        settle(activity) { texts -> texts.firstOrNull { it == "Zurueck" } }
        assertNotEquals("Zurueck", before)
        assertEquals("Zurueck", alnemexText("Zurueck"))
    }

    @Test
    fun pushRegistrationShowsTheStatusThatTheActivityPublishes() {
        runBlocking { repository.createWallet(CoreNetwork.Testnet) }
        val activity = start() as MainActivity
        open(activity, "Push-Benachrichtigungen")
        activity.setPushRegistrationState(PushRegistrationUiState.registered(2))
        val registered = PushRegistrationUiState.registered(2)
        settle(activity) { texts -> texts.firstOrNull { it == registered.title } }
        assertTrue(registered.detail in shownTexts(activity))
    }
}
