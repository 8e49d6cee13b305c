/*
 * Hands out unique mp4 output paths in a cache subdirectory, tracks which paths are still in use,
 * and deletes files on one background daemon thread. createOutputFile marks a path active, and
 * deleteAfterSettlement removes the file only if markInactive has cleared that path by the time
 * the queued task runs. The first output created through this object also queues a single sweep of
 * stale files.
 */
package com.alnemex.android.ui.wallet

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** App-owned, collision-proof temporary transcode outputs. */
internal object ChatVideoTranscodeTempStore {
    private val staleAgeMillis = TimeUnit.HOURS.toMillis(24)
    private const val maximumStaleDeletesPerSweep = 8
    private val cleanupGate = ChatVideoOncePerProcessGate()
    private val activePaths = ConcurrentHashMap.newKeySet<String>()
    private val cleanupExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AlneMexVideoTempCleanup").apply { isDaemon = true }
    }

    fun createOutputFile(cacheDir: File, tier: ChatMediaQualityTier): File {
        val directory = File(cacheDir, "alnemex-video-transcode").apply { mkdirs() }
        scheduleBoundedStaleCleanup(directory)
        // createTempFile reserves a unique name, and deleting the empty file right away leaves
        // just the path for the writer to create.
        val file = File.createTempFile("alnemex-${tier.storageValue}-video-", ".mp4", directory)
        file.delete()
        activePaths.add(file.absolutePath)
        return file
    }

    fun markInactive(file: File) {
        activePaths.remove(file.absolutePath)
    }

    /** Deletes the file on the cleanup executor unless its path is still marked active. */
    fun deleteAfterSettlement(file: File) {
        cleanupExecutor.execute {
            if (!activePaths.contains(file.absolutePath)) runCatching { file.delete() }
        }
    }

    private fun scheduleBoundedStaleCleanup(directory: File) {
        if (!cleanupGate.claim()) return
        cleanupExecutor.execute {
            val cutoff = System.currentTimeMillis() - staleAgeMillis
            // The sweep deletes only plain files with a known modification time older than 24
            // hours that are not active, oldest first, and at most eight per sweep.
            directory.listFiles()
                .orEmpty()
                .asSequence()
                .filter { file ->
                    file.isFile &&
                        file.lastModified() in 1 until cutoff &&
                        !activePaths.contains(file.absolutePath)
                }
                .sortedBy { it.lastModified() }
                .take(maximumStaleDeletesPerSweep)
                .forEach { file -> runCatching { file.delete() } }
        }
    }
}
