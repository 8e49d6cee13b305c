/*
 * Checks how MainActivity takes a share from another app. A multi-file send intent that launches
 * the activity leaves a pending share on AlneMexExternalShareBridge, with trimmed text and one
 * item per stream, each typed with the intent's MIME type. After the share is consumed, a
 * plain-text send with blank text is refused and the bridge stays empty.
 */
package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.routeAlneMexIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexExternalShareTest {
    @Test
    fun filesAndTextSharedFromAnotherAppWaitForAChatAndAnEmptyShareIsRefused() {
        val photos = arrayListOf(Uri.parse("content://gallery/1"), Uri.parse("content://gallery/2"))
        // The expected share text "Urlaub" shows that the spaces around "  Urlaub  " are trimmed.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_TEXT, "  Urlaub  ")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)
        // setup() takes the activity through create, start and resume, so the launch intent has
        // been routed before the bridge is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        // The !! fails the test if launching the activity stored no share.
        val share = AlneMexExternalShareBridge.share!!
        assertEquals("Urlaub", share.text)
        assertEquals(
            listOf(
                AlneMexExternalShareItem("content://gallery/1", "image/jpeg", null),
                AlneMexExternalShareItem("content://gallery/2", "image/jpeg", null),
            ),
            share.items,
        )

        // Picking a chat consumes the share; a later share with only blank text is not taken.
        AlneMexExternalShareBridge.consume()
        // "   " trims to nothing and there are no streams, so routeAlneMexIntent returns false.
        assertFalse(routeAlneMexIntent(activity, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "   ")))
        // The refused intent puts nothing on the bridge that consume() emptied.
        assertNull(AlneMexExternalShareBridge.share)
    }
}
