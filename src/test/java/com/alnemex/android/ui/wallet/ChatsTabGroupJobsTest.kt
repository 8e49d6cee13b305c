/*
 * Drives MainActivity under Robolectric to create a group from the Chats tab, open it from the
 * list and send a text, then checks the database and the groups feed. Property initializers run in
 * order, so `standIns` is started and the wallet, the conversation and the contact named Alice are
 * stored before the test body runs. `find` lays the screen out and searches its semantics tree,
 * pumping `frames` between looks, and `click` and `type` act on what it returns.
 */
package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.semanticsRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore
import com.alnemex.android.findNode
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedSyncGroupRequest
import com.alnemex.android.groups.GroupsFastFeedSyncRequest
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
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

/** The Chats tab's group jobs through MainActivity with a funded Testnet wallet and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatsTabGroupJobsTest {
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
    fun aNewGroupIsCreatedAndOpensFromTheList() {
        standIns.ledger.fund(wallet.address, 50_000_000L)
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(activity, activity.getString(R.string.tab_chats))
        click(activity, alnemexText("Neue Gruppe"))
        type(activity, "Runde", alnemexText("Gruppenname"))
        // Clicks the first node that carries a toggle state, such as a checkbox, on the new-group
        // form; the `!!` throws if none shows within the 500 looks of `find`.
        clickNearest(find(activity) { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }!!)
        click(activity, alnemexText("Gruppe erstellen"))
        // Pumps frames until an active group is stored, for up to 300 rounds of at least 20 ms
        // each; once one exists the remaining rounds only re-query, and `single()` below fails on
        // zero groups or on more than one.
        repeat(300) { if (runBlocking { database.groupConversationDao().listActiveGroups() }.isEmpty()) frames() }
        val group = runBlocking { database.groupConversationDao().listActiveGroups() }.single()
        assertEquals("Runde", group.name)

        click(activity, "Runde")
        // Waits for a node labelled with the leave action, which shows that the group chat has
        // opened; the `!!` fails the test if it never appears.
        find(activity) { alnemexText("Verlassen") in it.labels() }!!

        // A typed text is stored in the group and appended to the groups feed.
        val feedBefore = feedEvents(group.groupId)
        type(activity, "Hallo Runde")
        click(activity, alnemexText("Senden"))
        // Keeps pumping while the stored payload lacks the text or the feed count is still the one
        // taken before sending, because the database write and the feed append finish separately;
        // the count taken first is what lets the later comparison prove that the send added
        // events.
        repeat(300) { if (stored(group.groupId).none { "Hallo Runde" in it.payload } || feedEvents(group.groupId) == feedBefore) frames() }
        assertTrue(stored(group.groupId).any { "Hallo Runde" in it.payload })
        assertTrue(feedEvents(group.groupId) > feedBefore)
    }

    private fun stored(groupId: String) = runBlocking { database.groupMessageDao().observeMessages(groupId).first() }

    /** The events the groups feed stand-in holds for [groupId], synced with the wallet's signed identity. */
    private fun feedEvents(groupId: String): Int = runBlocking {
        // Signs the sync line built from the schema, the wallet address and the device id; the
        // device id `test` matches the one in the request below, and `!!` fails if signing returns
        // null.
        val signature = WalletRepository(context).signRawUtf8("schema=groups-fast-feed-sync-v1\nwallet=${wallet.address}\ndevice_id=test")!!
        // Asks for the one group with 0L as its start value and a single zero retry delay;
        // `single()` expects exactly one result, and its event count is returned.
        GroupsFastFeedClient(retryDelaysMillis = listOf(0L))
            .sync(GroupsFastFeedSyncRequest(wallet.address, "test", listOf(GroupsFastFeedSyncGroupRequest(groupId, 0L)), signature))
            .single().events.size
    }

    /**
     * Sleeps 20 ms of real time so background work can run, then advances the main looper by 20 ms
     * so delayed main-thread tasks and frames run.
     */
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
        // Up to 500 looks, each followed by `frames` on a miss, so a node that never shows fails
        // only after at least 10 s of real time; the first match returns at once.
        repeat(500) { root(activity)?.let { findNode(it, match) }?.let { return it } ?: frames() }
        return null
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Clicks the node showing or described by [text], once it is there. */
    private fun click(activity: MainActivity, text: String) {
        // `requireNotNull` turns a missed node into an IllegalArgumentException naming the text;
        // one frame after the click lets the UI react before the next step.
        clickNearest(requireNotNull(find(activity) { text in it.labels() }) { "no $text shown" })
        frames()
    }

    /** Types into the first text field, or the one labelled [field]. */
    private fun type(activity: MainActivity, text: String, field: String? = null) {
        // Matches the first node that has a SetText action and, when `field` is given, whose
        // subtree as searched by `findNode` holds that label; the text is then set through the
        // semantics action instead of key by key.
        find(activity) { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && (field == null || findNode(node) { field in it.labels() } != null)
        }!!
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }
}
