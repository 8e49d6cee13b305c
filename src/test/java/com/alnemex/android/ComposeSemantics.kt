package com.alnemex.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The first Compose root under [view], depth-first, measured and laid out: nothing draws under
 * Robolectric, so a lazy list places its items only when a test lays the root out. Null while no
 * Compose root is attached yet; what laying it out throws fails the test.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun composeRootOrNull(view: View): ViewRootForTest? = findComposeRoot(view)?.also { it.measureAndLayoutForTest() }

internal fun composeRoot(view: View): ViewRootForTest = composeRootOrNull(view)!!

/** The semantics root of [view]'s Compose root, laid out; null while none is attached yet. */
internal fun semanticsRoot(view: View): SemanticsNode? = composeRootOrNull(view)?.semanticsOwner?.unmergedRootSemanticsNode

private fun findComposeRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest
        ?: (0 until ((view as? ViewGroup)?.childCount ?: 0))
            .firstNotNullOfOrNull { index -> findComposeRoot((view as ViewGroup).getChildAt(index)) }

/** The first node under [node], itself included, that [match] accepts, depth-first. */
internal fun findNode(node: SemanticsNode, match: (SemanticsNode) -> Boolean): SemanticsNode? =
    node.takeIf(match) ?: node.children.firstNotNullOfOrNull { findNode(it, match) }

/** Clicks the nearest clickable ancestor of [node], itself included. */
internal fun clickNearest(node: SemanticsNode) {
    generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
}

/** The texts shown under [node], depth-first. */
internal fun shownTexts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::shownTexts)

/** The texts that [activity] shows, depth-first; none before its Compose content is attached. */
internal fun shownTexts(activity: Activity): List<String> = semanticsRoot(activity.window.decorView)?.let(::shownTexts).orEmpty()

/** Runs the app (up to ~20 s) until [shown] finds something in the texts that [activity] shows. */
internal fun <T : Any> settle(activity: Activity, shown: (List<String>) -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        shownTexts(activity).let(shown)?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("not shown in ${shownTexts(activity)}")
}

/** Clicks the node showing [text] once [activity] shows it. */
internal fun clickText(activity: Activity, text: String) {
    settle(activity) { texts -> texts.firstOrNull { it == text } }
    clickNearest(findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    }!!)
}

/** Types [text] into the first text field that [activity] shows. */
internal fun typeText(activity: Activity, text: String) {
    settle(activity) { findNode(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode) {
        it.config.getOrNull(SemanticsActions.SetText) != null
    } }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}
