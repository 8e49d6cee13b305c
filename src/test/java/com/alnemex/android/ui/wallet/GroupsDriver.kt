package com.alnemex.android.ui.wallet

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.semanticsRoot
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.findNode
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.shownTexts
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the Chats tab's groups from MainActivity with a funded Testnet wallet against the
 * stand-ins, one start a test class; it reads every window (dialogs and menus are windows of their own).
 */
internal class GroupsDriver : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val standIns = startStandIns(app).also { pacedFrames() }
    val database = AlneMexDatabaseProvider.get(app)
    val repository = WalletRepository(app)
    val wallet = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }.also { standIns.ledger.fund(it.address, 50_000_000L) }
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        click(activity.getString(R.string.tab_chats))
    }

    /** Creates a group named [name] from the list's form (no members); the app opens it once made. */
    fun createAndOpen(name: String): GroupConversationEntity {
        click(alnemexText("Neue Gruppe"))
        type(name, alnemexText("Gruppenname"))
        click(alnemexText("Gruppe erstellen"))
        val group = until { runBlocking { database.groupConversationDao().listActiveGroups() }.firstOrNull { it.name == name } }
        shown(alnemexText("Verlassen"))
        return group
    }

    fun send(text: String) {
        type(text)
        click(alnemexText("Senden"))
    }

    fun stored(groupId: String) = runBlocking { database.groupMessageDao().observeMessages(groupId).first() }

    @Suppress("UNCHECKED_CAST")
    private fun views(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    fun roots(): List<SemanticsNode> = views().mapNotNull(::semanticsRoot)

    fun texts(): List<String> = roots().flatMap(::shownTexts)

    fun frames() {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Runs the app until [value] gives something (up to ~60 s on a loaded machine). */
    fun <T : Any> until(value: () -> T?): T {
        repeat(1500) { value()?.let { return it } ?: frames() }
        throw AssertionError("not reached; shown: ${texts()}")
    }

    fun find(match: (SemanticsNode) -> Boolean): SemanticsNode? = roots().reversed().firstNotNullOfOrNull { findNode(it, match) }

    fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun shown(text: String): SemanticsNode = until { find { text in it.labels() } }

    /** [text] shown in the topmost window (a dialog over the screen). */
    fun shownOnTop(text: String): SemanticsNode = until { roots().lastOrNull()?.let { root -> findNode(root) { text in it.labels() } } }

    /** Clicks [text] where it sits on something clickable (a list row's swipe label may say the same). */
    fun click(text: String) {
        clickNearest(until { find { node -> text in node.labels() && generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsActions.OnClick) != null } } })
        frames()
    }

    fun longClick(text: String) {
        generateSequence(shown(text)) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        frames()
    }

    /** Drags from [text]'s row by [dx] and [dy] (from the screen's left edge where asked) in small steps. */
    fun drag(text: String, dx: Float, fromLeftEdge: Boolean = false, dy: Float = 0f) {
        val center = shown(text).boundsInRoot.center
        val x = if (fromLeftEdge) 4f else center.x
        val view = composeRoot(activity.window.decorView).view
        val downAt = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, center.y, 0))
        for (step in 1..10) {
            frames()
            view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 10, center.y + dy * step / 10, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, center.y + dy, 0))
        frames()
    }

    /** Scrolls the open timeline (the vertical list) to its first row. */
    fun scrollToTop() {
        until { find { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null && it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null } }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        frames()
    }

    /** Types into the last window's first text field, or the one labelled [field]. */
    fun type(text: String, field: String? = null) {
        until { find { node -> node.config.getOrNull(SemanticsActions.SetText) != null && (field == null || findNode(node) { field in it.labels() } != null) } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /** Clicks the topmost window's switch or checkbox nearest to [text] among its siblings. */
    fun toggle(text: String) {
        val toggleable = { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        clickNearest(until {
            roots().lastOrNull()?.let { root ->
                findNode(root) { node -> node.children.any { text in it.labels() } && node.children.any(toggleable) }?.children?.let { kids ->
                    val at = kids.indexOfFirst { text in it.labels() }
                    kids.withIndex().filter { toggleable(it.value) }.minByOrNull { kotlin.math.abs(it.index - at) }?.value
                }
            }
        })
        frames()
    }

    override fun close() = standIns.close()
}
