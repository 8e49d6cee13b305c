package com.alnemex.android.ui.wallet

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


@RunWith(RobolectricTestRunner::class)
class AppResourcesComposeTest {
    @Test
    fun composeContentOnAnActivityShowsTheAppStringResource() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // setContent needs the libraries' own R ids (view-tree owners, Compose view tags) at run time.
        activity.setContent { Row { ComposableSingletonsChatListUi102() } }
        shadowOf(Looper.getMainLooper()).idle()

        val root = composeRoot(activity.window.decorView)
        val texts = mutableListOf<String>()
        collectTexts(root.semanticsOwner.unmergedRootSemanticsNode, texts)
        assertTrue("texts shown: $texts", "Lesen" in texts)
    }

    private fun composeRoot(view: View): ViewRootForTest =
        view as? ViewRootForTest
            ?: (0 until ((view as? ViewGroup)?.childCount ?: 0))
                .firstNotNullOf { index -> runCatching { composeRoot((view as ViewGroup).getChildAt(index)) }.getOrNull() }

    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collectTexts(it, out) }
    }
}
