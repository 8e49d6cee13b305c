/*
 * Checks the app's FileProvider paths through androidx FileProvider.getUriForFile with the
 * authority "com.alnemex.app.fileprovider". Files under the camera cache folder, the composer
 * drafts folder and the accepted-attachment folder in no-backup storage each map to a content URI
 * on that authority. A file directly in filesDir is refused with IllegalArgumentException. None of
 * the files is created.
 */
package com.alnemex.android.ui.wallet

import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttachmentFileProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sharedAttachmentFoldersGetContentUrisAndOtherFilesAreRefused() {
        val files = listOf(
            File(context.cacheDir, "alnemex-camera/capture.jpg"),
            File(context.filesDir, "alnemex-composer-drafts-v1/draft-1"),
            File(context.noBackupFilesDir, "alnemex-accepted-attachment-v1/voice.m4a"),
        )
        for (file in files) {
            val uri = FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", file)
            assertEquals("content", uri.scheme)
            assertEquals("com.alnemex.app.fileprovider", uri.authority)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // getUriForFile throws IllegalArgumentException when no configured root covers the
            // path. wallet.db lies outside the three folders above.
            FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", File(context.filesDir, "wallet.db"))
        }
    }
}
