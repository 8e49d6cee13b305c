package com.alnemex.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The first Compose root under [view], depth-first. */
internal fun composeRoot(view: View): ViewRootForTest =
    view as? ViewRootForTest
        ?: (0 until ((view as? ViewGroup)?.childCount ?: 0))
            .firstNotNullOf { index -> runCatching { composeRoot((view as ViewGroup).getChildAt(index)) }.getOrNull() }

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
