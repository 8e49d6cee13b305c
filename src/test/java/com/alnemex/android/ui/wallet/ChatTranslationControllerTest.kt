/*
 * Checks that with an ordinary wallet the chat's translation paths do nothing beyond a plain send.
 * Settings that enable translation toward a loopback service are saved first.
 * sendTranslatedMessageDraftFromChat and translateChatMessageFromChat then run with lambdas that
 * record the sent payloads, the draft and any error. The server's empty request list shows that no
 * call reached it. A second test checks what the settings store keeps when the first-use notice is
 * not accepted and the service URL is blank.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.chat.ChatTranslationDefaults
import com.alnemex.android.chat.ChatTranslationSettings
import com.alnemex.android.chat.ChatTranslationSettingsStore
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.android.wallet.WalletRepository

/**
 * Translation is reserved to the wallets that the privileged-wallet allowlist names. The test
 * starts behind that check with an ordinary wallet: chats keep working untranslated and the
 * translation service, pointed at a loopback server by the settings, is never asked.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTranslationControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = WalletRepository(context)
    /**
     * Its peer "kaspa:qpeer" matches the sender of inbound(), so the message belongs to this
     * conversation.
     */
    private val conversation = ConversationEntity("c1", "kaspa:qpeer", null, 1L, null)

    @Test
    fun anOrdinaryWalletSendsTheDraftUntranslatedAndAsksTheServiceNothing() = runBlocking {
        // The server answers every request with a translation, so any call to it would turn
        // "Hallo" into "Hello" and show up in requests.
        LocalJsonServer { _, _ -> 200 to """{"translatedText":"Hello"}""" }.use { server ->
            ChatTranslationSettingsStore(context).save(
                ChatTranslationSettings(
                    featureEnabled = true,
                    firstUseNoticeAcceptedVersion = ChatTranslationSettings.currentFirstUseNoticeVersion,
                    defaults = ChatTranslationDefaults(
                        outgoingTargetLanguageCode = "en",
                        incomingDisplayLanguageCode = "en",
                        autoTranslateOutgoing = true,
                        reviewBeforeSendingTranslation = false,
                    ),
                    serviceUrl = "${server.baseUrl}/translate",
                ),
            )
            val wallet = repository.createWallet()!!.summary
            val controller = ChatTranslationController(context, repository)
            val sent = mutableListOf<String>()
            // The draft is padded on both sides; the sent payload is expected trimmed, and the
            // draft is expected cleared to "".
            var draft = "  Hallo  "
            // buildReplyPayload prefixes "reply:", so a reply that was not dropped would be
            // visible in sent. runWalletAction blocks until the action ends, so each send has
            // finished before the asserts.
            fun send(text: String, replyTarget: MessageEntity?) = sendTranslatedMessageDraftFromChat(
                controller, conversation, wallet, text, replyTarget,
                setMessageDraft = { draft = it }, setReplyTarget = {}, setShowAttachmentActions = {},
                buildReplyPayload = { _, body -> "reply:$body" },
                logDiagnostic = { _, _, _, _, _, _, _ -> },
                runWalletAction = { action -> runBlocking { action() } },
                sendContextualChatPayload = { _, payload -> sent += payload },
            )

            // A reply target left over from another chat is dropped, so the text goes out plain.
            send(draft, inbound(conversationId = "other"))
            // A blank draft sends nothing.
            send("   ", null)
            // One payload: the blank draft sent nothing, and the leftover reply target gave
            // "Hallo" rather than "reply:Hallo".
            assertEquals(listOf("Hallo"), sent)
            assertEquals("", draft)

            // Asking to translate an incoming message gives no translation and no error.
            var error: String? = null
            val message = inbound(conversationId = conversation.id)
            // coroutineScope returns only after any child started in this scope has ended, so the
            // error callback has run before it is checked.
            coroutineScope {
                translateChatMessageFromChat(controller, this, conversation, wallet, message, { error = it }) { _, _, _, _, _, _, _ -> }
            }
            // Calling the controller directly also gives no translation.
            assertNull(controller.translateMessage(conversation, message, wallet))
            assertNull(error)
            assertTrue(controller.presentations.isEmpty())
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun translationStaysOffUntilTheFirstUseNoticeIsAccepted() {
        val store = ChatTranslationSettingsStore(context)
        // Saved without the first-use notice accepted and with a blank URL; the returned settings
        // show the feature off.
        val saved = store.save(ChatTranslationSettings(featureEnabled = true, serviceUrl = "  "))
        assertFalse(saved.featureEnabled)
        assertEquals(ChatTranslationSettings.defaultServiceUrl, store.load().serviceUrl)
    }

    /**
     * Sender and conversation come from the caller, so one helper gives both the foreign and the
     * matching message.
     */
    private fun inbound(conversationId: String) =
        MessageEntity(7, conversationId, "kaspa:qpeer", "Guten Morgen", "text", "inbound", "tx-7", 2L)
}
