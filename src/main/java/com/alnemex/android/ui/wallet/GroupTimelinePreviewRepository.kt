/*
 * Builds small preview bitmaps for group timeline items and caches them in two tiers: an in-memory
 * LRU bounded by bitmap bytes, and JPEG files under the app's files directory. load runs on the IO
 * dispatcher while holding one of sixteen striped mutexes. It checks memory, then disk, then
 * decodes the request's source (preview file, preview bytes, image, first video frame or first PDF
 * page). A fresh decode is written to disk and may trigger pruning. All disk work, including the
 * last-prune timestamp, is guarded by diskLock. peek answers from memory only, and prewarm pushes
 * de-duplicated requests through load one at a time.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.ParcelFileDescriptor
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object GroupTimelinePreviewRepository {
    /**
     * Time of the last disk prune, read and written only under diskLock; it starts at zero in each
     * process.
     */
    private var diskCacheLastPrunedAtMillis = 0L
    /**
     * 900000 ms is 15 minutes, the interval handed to previewDiskCachePruneIsDue.
     */
    private const val diskPruneMinIntervalMillis = 900000L
    /**
     * 48 MiB disk budget, measured as the summed lengths of every regular file in the cache
     * directory.
     */
    private const val maxDiskBytes = 50331648L
    /**
     * 10 MiB memory budget, measured as rowBytes × height per cached bitmap.
     */
    private const val maxMemoryBytes = 10485760
    private const val maxPreviewDimension = 512
    /**
     * Locks are striped by cacheKey hash, so concurrent loads of one key never decode twice,
     * though unrelated keys sharing a slot also wait on each other.
     */
    private val decodeMutexes = List(16) { Mutex() }
    private val memoryCache = object {
        // The third argument, true, makes this map access-ordered: get moves an entry to the end,
        // so iteration starts at the least recently used entry.
        private val entries = LinkedHashMap<String, Bitmap>(0, 0.75f, true)
        private var totalBytes = 0

        fun get(cacheKey: String): Bitmap? = synchronized(this) {
            entries[cacheKey]
        }

        fun put(cacheKey: String, bitmap: Bitmap) = synchronized(this) {
            // A replaced entry's bytes are subtracted before the new bitmap's bytes are added, so
            // totalBytes keeps matching the map's contents.
            val previous = entries.put(cacheKey, bitmap)
            if (previous != null) {
                totalBytes -= groupTimelineThumbnailByteCount(previous.rowBytes, previous.height)
            }
            totalBytes += groupTimelineThumbnailByteCount(bitmap.rowBytes, bitmap.height)
            val iterator = entries.entries.iterator()
            // Evicts from the eldest end until the total fits. At 9 MiB, adding 2 MiB gives 11 MiB
            // and removes old entries until the total is ≤10 MiB. A single bitmap over 10 MiB
            // empties the map, itself included.
            while (iterator.hasNext() && totalBytes > maxMemoryBytes) {
                val eldest = iterator.next()
                iterator.remove()
                totalBytes -= groupTimelineThumbnailByteCount(eldest.value.rowBytes, eldest.value.height)
            }
        }
    }
    private val diskLock = Any()

    fun peek(request: GroupTimelinePreviewRequest?): Bitmap? {
        val key = request?.let { memoryKey(it) } ?: return null
        val cached = synchronized(memoryCache) {
            memoryCache.get(key)
        }
        return cached
    }

    suspend fun load(context: Context, request: GroupTimelinePreviewRequest): Bitmap? =
        withContext(Dispatchers.IO) {
            // Memory cache first, then the disk thumbnail, then a fresh decode of the source.
            mutexFor(request.cacheKey).withLock {
                peek(request) ?: run {
                    // The disk key includes a readable local file's path, size and modification
                    // time, so editing that file leads to a different cache file.
                    val file = diskFile(context, effectiveDiskKey(request))
                    // Disk hits are neither rewritten nor counted toward pruning. Only fresh
                    // decodes write a file and may prune.
                    val bitmap = readDiskThumbnail(file) ?: decodeSource(request)?.also { decoded ->
                        writeDiskThumbnail(file, decoded)
                        pruneDiskCacheIfDue(file.parentFile, System.currentTimeMillis())
                    }
                    // A null result is not cached, so the next load retries the decode.
                    bitmap?.also { memoryCache.put(memoryKey(request), it) }
                }
            }
        }

    suspend fun prewarm(context: Context, requests: List<GroupTimelinePreviewRequest>) {
        val seen = HashSet<String>()
        val unique = ArrayList<GroupTimelinePreviewRequest>()
        for (request in requests) {
            // De-duplication uses cacheKey alone and keeps the first occurrence, so later requests
            // with another sourceRevision are skipped.
            if (seen.add(request.cacheKey)) {
                unique += request
            }
        }
        for (request in unique) {
            load(context, request)
        }
    }

    private fun mutexFor(cacheKey: String): Mutex {
        // floorMod keeps the index within 0..15 even for a negative hashCode; for example, -3 maps
        // to 13.
        val index = Math.floorMod(cacheKey.hashCode(), decodeMutexes.size)
        return decodeMutexes[index]
    }

    private fun memoryKey(request: GroupTimelinePreviewRequest): String =
        "${request.cacheKey}|${request.sourceRevision}"

    private fun effectiveDiskKey(request: GroupTimelinePreviewRequest): String {
        // A local path only counts if it names an existing regular file; otherwise sourceRevision
        // alone identifies the source.
        val file = request.localPath?.let(::File)?.takeIf { it.isFile }
        val sourceSignature = if (file == null) {
            request.sourceRevision
        } else {
            "local:${file.absolutePath}:${file.length()}:${file.lastModified()}"
        }
        return "${request.cacheKey}|$sourceSignature"
    }

    private fun decodeSource(request: GroupTimelinePreviewRequest): Bitmap? {
        val localFile = request.localPath?.let(::File)?.takeIf { it.isFile && it.canRead() }
        val previewFile = request.previewPath?.let(::File)?.takeIf { it.isFile && it.canRead() }
        // Explicit preview data wins. The image, video and PDF branches each need a readable local
        // file.
        return when {
            previewFile != null -> decodeSampledImageFile(previewFile)
            request.previewBytes != null -> decodeSampledImageBytes(request.previewBytes)
            request.kind == AlneMexChatPayloadKind.Image && localFile != null -> decodeSampledImageFile(localFile)
            request.kind == AlneMexChatPayloadKind.Video && localFile != null -> decodeVideoThumbnail(localFile)
            request.isPdf && localFile != null -> decodePdfThumbnail(localFile)
            else -> null
        }
    }

    private fun decodeSampledImageFile(file: File): Bitmap? {
        return runCatching {
            // The first pass reads only the dimensions. When the file cannot be parsed, outWidth
            // and outHeight stay non-positive, so previewSampleSize falls back to 1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            BitmapFactory.decodeFile(
                file.absolutePath,
                previewDecodeOptions(bounds.outWidth, bounds.outHeight),
            )
        }.getOrNull()
    }

    private fun decodeSampledImageBytes(bytes: ByteArray): Bitmap? {
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                previewDecodeOptions(bounds.outWidth, bounds.outHeight),
            )
        }.getOrNull()
    }

    private fun previewDecodeOptions(
        outWidth: Int,
        outHeight: Int,
    ): BitmapFactory.Options =
        BitmapFactory.Options().apply {
            inSampleSize = previewSampleSize(outWidth, outHeight)
            // RGB_565 uses 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
            inPreferredConfig = Bitmap.Config.RGB_565
        }

    private fun decodeVideoThumbnail(file: File): Bitmap? {
        return runCatching {
            MediaMetadataRetriever().useCompat { retriever ->
                    retriever.setDataSource(file.absolutePath)
                    // Missing or unparsable metadata falls back to 512, and values below 1 are
                    // raised to 1.
                    val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        ?.toIntOrNull()
                        ?.coerceAtLeast(1)
                        ?: maxPreviewDimension
                    val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        ?.toIntOrNull()
                        ?.coerceAtLeast(1)
                        ?: maxPreviewDimension
                    val (previewWidth, previewHeight) = previewDimensions(width, height)
                    // getScaledFrameAtTime exists from API 27. Older devices fetch the full frame,
                    // and scaleToPreview shrinks it.
                    val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        retriever.getScaledFrameAtTime(
                            0L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            previewWidth,
                            previewHeight,
                        )
                    } else {
                        retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                    frame?.let(::scaleToPreview)
                }
        }.getOrNull()
    }

    private fun decodePdfThumbnail(file: File): Bitmap? {
        return runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    if (renderer.pageCount <= 0) {
                        // This return exits decodePdfThumbnail from inside the inline use blocks,
                        // which still close the renderer and descriptor.
                        return null
                    }
                    renderer.openPage(0).use { page ->
                        val (width, height) = previewDimensions(page.width, page.height)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // render draws onto the bitmap as given, so erasing it to white gives a
                        // background wherever the page leaves pixels unpainted.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        }.getOrNull()
    }

    private fun scaleToPreview(source: Bitmap): Bitmap {
        val (width, height) = previewDimensions(source.width, source.height)
        if (source.width == width && source.height == height) {
            return source
        }
        return Bitmap.createScaledBitmap(source, width, height, true).also { scaled ->
            if (scaled !== source) {
                source.recycle()
            }
        }
    }

    private fun previewDimensions(width: Int, height: Int): Pair<Int, Int> {
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        // Shrinks so the longer side becomes at most 512 and never enlarges. For example,
        // 4000×3000 gives scale 0.128 and 512×384, while 300×200 stays the same.
        val scale = minOf(1f, maxPreviewDimension.toFloat() / max(safeWidth, safeHeight).toFloat())
        return (safeWidth * scale).toInt().coerceAtLeast(1) to
            (safeHeight * scale).toInt().coerceAtLeast(1)
    }

    private fun previewSampleSize(width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) {
            return 1
        }
        var sample = 1
        // Doubles the sample until both sides fit. For 4000×3000, sample 8 decodes to 500×375, so
        // the result may come out somewhat below 512.
        while (width / sample > maxPreviewDimension || height / sample > maxPreviewDimension) {
            sample *= 2
        }
        return sample
    }

    private fun diskFile(context: Context, cacheKey: String): File {
        val directory = File(context.filesDir, "group_timeline_preview_cache_v1")
        synchronized(diskLock) {
            directory.mkdirs()
        }
        // The name is the 64-character hex SHA-256 of the key, so separators or other characters
        // in the key never reach the file system.
        return File(directory, "${sha256(cacheKey)}.jpg")
    }

    private fun readDiskThumbnail(file: File): Bitmap? {
        synchronized(diskLock) {
            // A missing or empty file counts as a miss.
            if (!file.isFile || file.length() <= 0L) {
                return null
            }
            return runCatching {
                val decodeOptions = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
            }.getOrNull()
        }
    }

    private fun writeDiskThumbnail(file: File, bitmap: Bitmap): Result<Boolean> {
        synchronized(diskLock) {
            return runCatching {
                // Compressing into a sibling .tmp file first means an interrupted write leaves the
                // .tmp, not a truncated .jpg. If rename fails, a copy takes its place.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                FileOutputStream(tmp).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
                }
                if (tmp.length() > 0L) {
                    if (!tmp.renameTo(file)) {
                        tmp.copyTo(file, overwrite = true)
                        tmp.delete()
                    }
                    // Pruning evicts by lastModified, and reads never touch this time, so eviction
                    // follows write order rather than use.
                    file.setLastModified(System.currentTimeMillis())
                } else {
                    tmp.delete()
                }
            }
        }
    }

    private fun pruneDiskCacheIfDue(directory: File?, nowMillis: Long) {
        synchronized(diskLock) {
            if (previewDiskCachePruneIsDue(
                    diskCacheLastPrunedAtMillis,
                    nowMillis,
                    diskPruneMinIntervalMillis,
                )
            ) {
                pruneDiskCacheLocked(directory)
                diskCacheLastPrunedAtMillis = nowMillis
            }
        }
    }

    private fun pruneDiskCacheLocked(directory: File?) {
        // A null listing means no directory, so nothing is pruned. Leftover .tmp files count
        // toward the total as well.
        val files = directory?.listFiles()?.filter { it.isFile } ?: return
        var total = files.sumOf { it.length() }
        if (total > maxDiskBytes) {
            // Deletes the oldest files first until the total is within budget. A failed delete
            // leaves the total unchanged, so the next file is tried.
            files.sortedBy { it.lastModified() }.forEach { file ->
                if (total <= maxDiskBytes) {
                    // forEach is inline, so this return ends pruneDiskCacheLocked as soon as the
                    // budget is met.
                    return
                }
                val length = file.length()
                if (file.delete()) {
                    total -= length
                }
            }
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private inline fun <T> MediaMetadataRetriever.useCompat(block: (MediaMetadataRetriever) -> T): T =
        try {
            block(this)
        } finally {
            // Release runs even when block throws, so the retriever is freed on every path.
            release()
        }
}

/**
 * Bytes for a bitmap row stride times its height. For example, an RGB_565 image of 512×384 has
 * 1024-byte rows, giving 393216 bytes.
 */
private fun groupTimelineThumbnailByteCount(rowBytes: Int, height: Int): Int = rowBytes * height
