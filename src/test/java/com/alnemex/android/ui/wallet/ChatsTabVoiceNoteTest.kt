/*
 * Walks a voice note through Alice's chat in MainActivity: record, pause, resume, stop, preview
 * and send it, then play and pause the sent bubble and leave the chat. `Microphone` replaces the
 * MediaRecorder shadow through the `@Config` shadows list so a started recording leaves bytes in
 * its file, and the MediaPlayer shadow is given durations so playback can run. Setup runs in
 * property order, starting `standIns` before the wallet, the conversation and the contact are
 * stored; `find` and `click` share the loop of laying out and searching, paced by `frames`.
 */
package com.alnemex.android.ui.wallet

import android.Manifest
import android.media.MediaRecorder
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.clickNearest
import com.alnemex.android.semanticsRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * A voice note in a direct chat through MainActivity: record (the device's microphone is
 * Robolectric's MediaRecorder, writing its file), pause and resume, stop, preview
 * the draft (it plays), and send it: uploaded to the relay, its message goes through the chain outbox
 * to the node; the sent note plays and pauses from its bubble, and leaving the chat stops it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ChatsTabVoiceNoteTest.Microphone::class])
class ChatsTabVoiceNoteTest {
    /** The device's microphone: Robolectric's recorder, which writes some sound to its output file once started. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun start() {
            super.start()
            // Writes 4,096 bytes, the values 0 to 4095 truncated to bytes, into `outputPath` after
            // the base start, so the recording file exists and is not empty when the app reads it.
            File(outputPath).writeBytes(ByteArray(4_096) { it.toByte() })
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)
    private val database = AlneMexDatabaseProvider.get(context)
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
    private val wallet = runBlocking {
        val created = WalletRepository(context).createWallet(CoreNetwork.Testnet)!!.summary
        ConversationRepository(database).upsertConversation(conversationIdForAddress(peer), peer)
        ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        created
    }

    @After
    fun stop() = standIns.close()

    @Test
    fun aRecordedVoiceNoteIsPreviewedAndSentThroughTheRelayToTheNode() {
        standIns.ledger.fund(wallet.address, 50_000_000L)
        FastSendRoutePreferenceStore(context).save(peer, FastSendRouteMode.Chain)
        // Granted before the activity starts, so the recording path is not held up by a missing
        // RECORD_AUDIO grant.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The user's own data server (Home's relay settings), here the relay stand-in.
        RelayDataServerSettingsStore(context).save(
            RelayDataServerSettings(baseUrl = "https://us-direct.relay.example", enabled = true, verifiedAtMillis = System.currentTimeMillis()),
        )
        // Robolectric's MimeTypeMap knows no extensions by default, so `m4a` is mapped here for
        // lookups by file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m4a", "audio/mp4")
        // Every data source the MediaPlayer shadow loads reports a 2,000 ms duration, long enough
        // for the draft preview to still be playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, activity.getString(R.string.tab_chats))
        click(activity, "Alice")

        // The first tap on the voice-note button starts recording; the second tap below stops it.
        click(activity, alnemexText("Sprachnachricht"))
        click(activity, alnemexText("Pause"))
        click(activity, alnemexText("Weiter"))
        // Holds 600 ms of real time while recording, so the measured duration passes the `>= 0.5`
        // second check on the payload.
        Thread.sleep(600)
        click(activity, alnemexText("Sprachnachricht"))
        click(activity, alnemexText("Abspielen"))
        // A Pause label appearing means the draft is playing.
        requireNotNull(find(activity) { alnemexText("Pause") in it.labels() }) { "the draft does not play" }
        click(activity, alnemexText("Senden"))
        // Waits up to 500 rounds for the upload and the chain send to reach the ledger.
        repeat(500) { if (standIns.ledger.accepted().isEmpty()) frames() }

        assertEquals(wallet.address, standIns.ledger.accepted().single().sender)
        // `single()` expects the sent note to be the only message in the conversation.
        val sent = runBlocking { MessageRepository(database).observeRecentMessages(conversationIdForAddress(peer)).first() }.single()
        val payload = AlneMexChatPayload.parse(sent.payload)
        assertEquals(AlneMexChatPayloadKind.Audio, payload.kind)
        assertTrue(payload.durationSeconds!! >= 0.5)
        // The download link must start with the configured `baseUrl`, which shows the file went to
        // that relay.
        assertTrue(payload.downloadUrl!!.startsWith("https://us-direct.relay.example/"))

        // The sent note plays from its bubble and pauses; leaving the chat stops it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        click(activity, alnemexText("Abspielen"))
        click(activity, alnemexText("Pause"))
        click(activity, alnemexText("Abspielen"))
        requireNotNull(find(activity) { alnemexText("Pause") in it.labels() }) { "the note does not play" }
        // Back leaves the chat; reopening it and finding Abspielen again shows that playback
        // stopped on leaving.
        activity.onBackPressedDispatcher.onBackPressed()
        frames()
        click(activity, "Alice")
        requireNotNull(find(activity) { alnemexText("Abspielen") in it.labels() }) { "the note still plays" }
    }

    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun find(activity: MainActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        // Up to 500 looks, each idling the main looper first so the tree is laid out; a miss waits
        // on `frames`, and the first match returns at once.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            semanticsRoot(activity.window.decorView)
                ?.let { findNode(it, match) }?.let { return it }
            frames()
        }
        return null
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun click(activity: MainActivity, text: String) {
        clickNearest(requireNotNull(find(activity) { text in it.labels() }) { "no $text shown" })
        frames()
    }
}
