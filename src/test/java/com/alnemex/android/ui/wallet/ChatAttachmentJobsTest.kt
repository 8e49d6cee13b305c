package com.alnemex.android.ui.wallet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.semanticsRoot
import com.alnemex.android.chat.AlneMexMediaDisplayNamePolicy
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/**
 * A direct chat's attachment through MainActivity: the device's picker (answered here with a file
 * the app's FileProvider serves) hands an image to the chat, it waits as a draft (a failed staging
 * is retried), is edited (an emoji, undo, redo), gets its caption and a voice note (then deleted), and Send uploads
 * it in the chosen quality to the relay stand-in and sends its reference to the node stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ChatsTabVoiceNoteTest.Microphone::class])
class ChatAttachmentJobsTest {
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
    fun aPickedImageWaitsAsADraftAndSendShowsItInTheChat() {
        standIns.ledger.fund(wallet.address, 50_000_000L)
        FastSendRoutePreferenceStore(context).save(peer, FastSendRouteMode.Chain)
        // Alice's app has shown itself as AlneMex (Kasia's route carries no attachments).
        ContactChatPreferencesStore(context).markModernAlneMexSignal(peer)
        // The own data server (the relay stand-in), as the relay panel saves it once verified.
        RelayDataServerSettingsStore(context).apply {
            save(RelayDataServerSettings("stand-in", "https://us-direct.relay.example/media", enabled = true, verifiedAtMillis = 1L))
            AlneMexRelayRuntimeSettings.reloadFrom(this)
        }
        val photo = File(context.cacheDir, "alnemex-camera/harbour.png").apply { parentFile!!.mkdirs() }
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, activity.getString(R.string.tab_chats))
        click(activity, "Alice")
        click(activity, alnemexText("Anhang"))
        click(activity, alnemexText("Bild"))
        // The device's photo picker answers with the chosen image.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", photo)),
        )
        // The picked file is not there yet: its staging fails, and the draft's retry stages it once it is.
        repeat(500) { if (ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().singleOrNull()?.phase != ChatComposerAttachmentDraftPhase.Failed) frames() }
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(activity, alnemexText("Erneut versuchen"))
        // The image waits as the chat's draft, its preview shown once it is copied.
        repeat(500) { if (ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().singleOrNull()?.phase != ChatComposerAttachmentDraftPhase.Ready) frames() }
        requireNotNull(find(activity) { "harbour.png" in it.labels() }) { "no draft: ${shownTexts(activity)}" }
        // The draft editor opens from the draft; an emoji placed on the picture goes with undo and comes back
        // with redo; Save writes the copy, which the draft then sends.
        click(activity, alnemexText("Bearbeiten"))
        requireNotNull(editorSave()) { "no editor" }
        val thumbsUp = "\uD83D\uDC4D"
        clickInDialog(activity) { alnemexText(DraftEditorTool.Emoji.name) in it.labels() }
        clickInDialog(activity) { thumbsUp in it.labels() }
        assertEquals(2, dialogTexts(activity).count { it == thumbsUp })
        clickInDialog(activity) { alnemexText("Rueckgaengig") in it.labels() }
        assertEquals(1, dialogTexts(activity).count { it == thumbsUp })
        clickInDialog(activity) { alnemexText("Wiederholen") in it.labels() }
        assertEquals(2, dialogTexts(activity).count { it == thumbsUp })
        clickNearest(requireNotNull(editorSave()) { "no editor" })
        repeat(500) { if (ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().single().editedFilePath == null) frames() }
        assertTrue(ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().single().editedFilePath != null)
        // The draft is still there after leaving the chat and coming back.
        activity.onBackPressedDispatcher.onBackPressed()
        frames()
        click(activity, "Alice")
        requireNotNull(find(activity) { alnemexText("Bearbeiten") in it.labels() }) { "the draft is gone: ${shownTexts(activity)}" }
        // The draft's own caption field (the strip stands above the composer's text).
        type(activity, "the harbour")
        // The draft's mic records a voice note for it (through the composer's recorder); stopped, it waits on the draft.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m4a", "audio/mp4")
        click(activity, alnemexText("Sprachnachricht"))
        Thread.sleep(600)
        click(activity, alnemexText("Sprachnachricht"))
        repeat(500) { if (ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().single().voicePhase != ChatComposerAttachmentVoicePhase.Ready) frames() }
        val voiceCopy = File(ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().single().voiceFilePath!!)
        assertTrue(voiceCopy.isFile)
        // Deleted from the draft, its copy goes (the image is sent on its own here).
        click(activity, alnemexText("Loeschen"))
        repeat(500) { if (voiceCopy.exists()) frames() }
        assertEquals(ChatComposerAttachmentVoicePhase.None, ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().single().voicePhase)
        assertTrue(!voiceCopy.exists())
        // The drafts' quality chip switches the sends to HD.
        click(activity, ChatMediaQualityTier.Standard.chipLabel)
        click(activity, alnemexText("Senden"))
        val deadline = System.currentTimeMillis() + 180_000
        while (standIns.ledger.accepted().isEmpty() && System.currentTimeMillis() < deadline) frames()

        // The reference went to the node, the encrypted image is on the relay, and the chat shows it with its caption.
        assertEquals(wallet.address, standIns.ledger.accepted().single().sender)
        val sent = runBlocking { database.messageDao().observeMessages(conversationIdForAddress(peer)).first() }.single()
        assertEquals("alnemex/media-image", sent.payloadType)
        val reference = JSONObject(sent.payload)
        assertEquals("the harbour", reference.getString("caption"))
        assertEquals("hd", reference.getString("qualityTier"))
        // The sent batch's spooled source and prepared copies are cleaned up.
        val spool = File(context.noBackupFilesDir, "alnemex-accepted-attachment-v1")
        repeat(500) { if (spool.walk().any { it.name.startsWith("source-") || it.name.startsWith("prepared-") }) frames() }
        assertEquals(emptyList<String>(), spool.walk().filter { it.name.startsWith("source-") || it.name.startsWith("prepared-") }.map { it.name }.toList())
        val stored = (URL(reference.getString("downloadURL")).openConnection() as HttpURLConnection).run { responseCode to inputStream.readBytes() }
        assertEquals(200, stored.first)
        assertTrue(stored.second.isNotEmpty())
        assertTrue(find(activity) { "the harbour" in it.labels() } != null)
        // The bubble reads the image's kind and relay reference from the timeline, not an incomplete file.
        assertEquals(null, root(activity)?.let { r -> findNode(r) { n -> n.labels().any { alnemexText("Anhang unvollstaendig") in it || it == "FILE" } } })

        // The chat's gallery shows the sent image; selected and sent (once confirmed), it waits as the chat's draft again.
        click(activity, alnemexText("Medien"))
        clickInDialog(activity) { it.labels().any { l -> l == "IMG" || Regex(".+\\.(png|jpe?g|webp)").matches(l) } }
        clickInDialog(activity) { alnemexText("Senden") in it.labels() }
        clickInDialog(activity, confirm = true) { alnemexText("Senden") in it.labels() }
        repeat(500) { if (ChatComposerAttachmentDraftRuntime.drafts.value.values.flatten().isEmpty()) frames() }
        val staged = ChatComposerAttachmentDraftRuntime.drafts.value[ChatComposerAttachmentDraftRuntime.directOwnerKey(conversationIdForAddress(peer))].orEmpty()
        assertEquals(1, staged.size)
    }

    @Test
    fun aSecondPickedFileOfTheSameNameWithAHashKeepsItsExtensionLast() {
        val names = AlneMexMediaDisplayNamePolicy.uniqueWithinBatch(listOf("Invoice #12.pdf", "Invoice #12.pdf"))
        assertTrue(names.last(), names.last().endsWith("-2.pdf"))
    }

    /** Clicks the node that [match] accepts in the newest dialog window that has one (a confirmation: one with Abbrechen). */
    @Suppress("UNCHECKED_CAST")
    private fun clickInDialog(activity: MainActivity, confirm: Boolean = false, match: (SemanticsNode) -> Boolean) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val dialogs = {
            (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<android.view.View>).toList().reversed().filter { it !== activity.window.decorView }
                .mapNotNull(::semanticsRoot)
                .filter { !confirm || findNode(it) { n -> alnemexText("Abbrechen") in n.labels() } != null }
        }
        repeat(500) { dialogs().firstNotNullOfOrNull { findNode(it, match) }?.let { clickNearest(it); frames(); return } ?: frames() }
        throw AssertionError("not in a dialog: ${dialogs().map(::shownTexts)}")
    }

    /** The texts shown in the dialog windows. */
    @Suppress("UNCHECKED_CAST")
    private fun dialogTexts(activity: MainActivity): List<String> {
        frames()
        val global = Class.forName("android.view.WindowManagerGlobal")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<android.view.View>).toList()
            .filter { it !== activity.window.decorView }
            .mapNotNull(::semanticsRoot)
            .flatMap(::shownTexts)
    }

    /** The editor's Save, in the editor's own window. */
    @Suppress("UNCHECKED_CAST")
    private fun editorSave(): SemanticsNode? {
        val global = Class.forName("android.view.WindowManagerGlobal")
        repeat(200) {
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<android.view.View>
            views.toList().mapNotNull(::semanticsRoot)
                .firstNotNullOfOrNull { root -> findNode(root) { alnemexText("Speichern") in it.labels() && alnemexText("Rueckgaengig") !in it.labels() }?.takeIf { findNode(root) { n -> alnemexText("Rueckgaengig") in n.labels() } != null } }
                ?.let { return it }
            frames()
        }
        return null
    }

    private fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Robolectric lays out no lazy list by itself, so each look lays the screen out first. */
    private fun root(activity: MainActivity): SemanticsNode? {
        shadowOf(Looper.getMainLooper()).idle()
        return semanticsRoot(activity.window.decorView)
    }

    private fun find(activity: MainActivity, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        repeat(500) { root(activity)?.let { findNode(it, match) }?.let { return it } ?: frames() }
        return null
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun click(activity: MainActivity, text: String) {
        clickNearest(requireNotNull(find(activity) { text in it.labels() }) { "no $text shown" })
        frames()
    }

    private fun type(activity: MainActivity, text: String) {
        find(activity) { it.config.getOrNull(SemanticsActions.SetText) != null }!!
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }
}
