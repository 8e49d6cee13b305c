/*
 * Fits a media payload into a message envelope of at most 65536 canonical bytes by shrinking or
 * dropping its quoted thumbnail. It tries the original payload first. Then it asks the caller's
 * reducer for a thumbnail within each decoded budget, checks that thumbnail locally, and tries
 * again. Last, it tries the payload with no thumbnail. A set shared by every attempt ensures that
 * each distinct payload text is built and measured only once.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.Base64
import org.json.JSONObject

object FastReferenceEnvelopeBudgetFitter {
    /**
     * Budgets run from largest to smallest, so the first reduction that fits keeps the biggest
     * thumbnail.
     */
    private val quotedThumbnailBudgetsBytes = intArrayOf(8 * 1024, 6 * 1024, 4 * 1024, 2 * 1024)
    private const val quotedThumbnailField = "quotedThumbnailBase64"

    suspend fun fit(
        initialPayload: String,
        buildEnvelope: suspend (String) -> FastMessageEnvelope,
        reduceQuotedThumbnail: suspend (thumbnailBase64: String, maximumDecodedBytes: Int) -> String?
    ): FastReferenceEnvelopeFit {
        // Any parse failure is rethrown as IllegalArgumentException, so callers see one exception
        // type for malformed input.
        val initialObject = try {
            JSONObject(initialPayload)
        } catch (exception: Throwable) {
            throw IllegalArgumentException("Fast Reference payload is not JSON.", exception)
        }
        // An absent or blank thumbnail gives null, which skips the reduction loop and goes
        // straight to the thumbnail-free attempt.
        val existingThumbnail = initialObject.optString(quotedThumbnailField).trim().takeIf { it.isNotEmpty() }
        val attempted = HashSet<String>()

        // Builds the envelope once per distinct payload and keeps it only if it fits the push limit.
        suspend fun attempt(payloadText: String): FastReferenceEnvelopeFit? {
            // Returns null for payload text already tried, e.g. when the reducer returns the same
            // thumbnail at 6 KiB and 4 KiB.
            if (!attempted.add(payloadText)) return null
            val payload = AlneMexChatPayload.parse(payloadText)
            // A non-media payload throws on the first attempt instead of falling through to
            // smaller variants.
            require(payload.isMedia) { "Fast Reference erwartet einen Datei- oder Medien-Payload." }
            val envelope = buildEnvelope(payloadText)
            return if (FastCanonicalEnvelopeSizePolicy.sizeBytes(envelope) <= 65536) {
                FastReferenceEnvelopeFit(payloadText, payload, envelope)
            } else {
                null
            }
        }

        attempt(initialPayload)?.let { return it }
        if (existingThumbnail != null) {
            for (budget in quotedThumbnailBudgetsBytes) {
                // A budget is skipped if the reducer returns null or its result fails validation.
                val reduced = reduceQuotedThumbnail(existingThumbnail, budget)?.validatedThumbnailForBudget(budget) ?: continue
                // Copies through toString so that initialObject stays unchanged for later budgets
                // and for the removal step.
                val updated = JSONObject(initialObject.toString()).put(quotedThumbnailField, reduced).toString()
                attempt(updated)?.let { return it }
            }
        }
        val withoutThumbnail = JSONObject(initialObject.toString()).apply { remove(quotedThumbnailField) }.toString()
        attempt(withoutThumbnail)?.let { return it }
        // Builds the envelope again only to report its measured size in the exception.
        val envelope = buildEnvelope(withoutThumbnail)
        throw FastPushPayloadTooLargeException(
            actualBytes = FastCanonicalEnvelopeSizePolicy.sizeBytes(envelope),
            maximumBytes = 65536
        )
    }

    /**
     * Accepts a trimmed, non-empty standard Base64 string of at most 32768 characters whose
     * decoded size is between 1 and the smaller of the budget and 24576 bytes; a decode failure
     * gives null.
     */
    private fun String.validatedThumbnailForBudget(maximumDecodedBytes: Int): String? {
        val thumbnail = trim().takeUnless { it.isEmpty() } ?: return null
        if (thumbnail.length > 32 * 1024) return null
        val decodedBytes = try {
            Base64.getDecoder().decode(thumbnail)
        } catch (exception: Throwable) {
            null
        } ?: return null
        return thumbnail.takeIf {
            decodedBytes.isNotEmpty() &&
                decodedBytes.size <= maximumDecodedBytes &&
                decodedBytes.size <= 24 * 1024
        }
    }
}
