/*
 * Checks that cleanupOrphanedBackupRestoreTemps removes leftover restore and import scratch
 * entries from a cache directory. It leaves alone the entry named with the current process token,
 * unrelated folders and the file a planted symbolic link points to. The test builds the tree under
 * a JUnit TemporaryFolder, runs one cleanup, then compares the returned counters and checks which
 * files survive.
 */
package com.alnemex.android.backup

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BackupRestoreTempCleanupTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun orphanedRestoreScratchIsRemovedButThisProcessAndOtherFilesStay() {
        val cache = folder.newFolder("cache")
        val orphan = File(cache, "alnemex-restore-1234-old").apply { mkdirs() }
        File(orphan, "tables").mkdirs()
        File(orphan, "tables/messages.json").writeText("[]")
        val orphanFile = File(cache, "alnemex-plain-import-9.zip").apply { writeText("zip") }
        val ownLease = File(cache, "alnemex-restore-token-1-live").apply { mkdirs() }
        val unrelated = File(cache, "thumbnails").apply { mkdirs() }
        // The outside target of a planted link is not followed.
        val outside = folder.newFile("keep.txt")
        Files.createSymbolicLink(File(cache, "alnemex-device-restore-link").toPath(), outside.toPath())

        // The token appears in ownLease's name, and the expected result counts that directory as
        // an active lease rather than removing it.
        val result = cleanupOrphanedBackupRestoreTemps(cache, currentProcessToken = "token-1")

        // Worked count: the four prefixed entries (orphan directory, orphan zip, own lease, link)
        // are scanned and the thumbnails folder is not counted. Three are removed, including the
        // link itself, and one lease is kept.
        assertEquals(BackupRestoreTempCleanupResult(scanned = 4, removed = 3, retained = 0, activeLeaseRetained = 1), result)
        assertFalse(orphan.exists())
        assertFalse(orphanFile.exists())
        assertTrue(ownLease.isDirectory)
        assertTrue(unrelated.isDirectory)
        assertTrue(outside.isFile)
    }

    /**
     * A token containing a path separator is rejected with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException::class)
    fun processTokenWithASeparatorIsRefused() {
        cleanupOrphanedBackupRestoreTemps(folder.newFolder("cache"), currentProcessToken = "a/b")
    }
}
