/*
 * Builds lookup tables from one pass over the timeline rows, so later calls can find
 * media-replacement rows by final-row key, lazy key or upload signature without rescanning the
 * timeline. The companion factory records row indexes, per-signature candidate lists sorted by
 * creation time, and the rows that are ready on their own. mediaReplacementState merges that base
 * readiness with rows made ready by active uploads and exact handoffs. It caches the result and
 * bumps a generation counter only when the dynamic part changes. The two handoff methods reuse the
 * same indexes to resolve display keys and live handoff snapshots.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey

/**
 * Per-row media replacement structures prepared once from the timeline rows.
 *
 * Structural coordinates collected while preparing the base snapshot are
 * retained as compact [rowIndexByLazyKey], [rowIndexByFinalRowKey], and
 * [activeCandidatesBySignature]. The rendered-row candidate phase resolves
 * those coordinates directly instead of walking the full rendered timeline on
 * every cache miss.
 */
internal class DirectChatTimelinePreparedIndex private constructor(
    private val baseRows: List<ChatTimelineRow>,
    private val rowIndexByFinalRowKey: Map<String, Int>,
    private val rowIndexByLazyKey: Map<String, Int>,
    private val activeCandidatesBySignature: Map<String, List<DirectChatMediaReplacementCandidate>>,
    private val baseReadyRowKeys: Set<String>,
    private val baseReadyOutboundAnchors: List<MediaReplacementAnchor>,
    private val onRememberKeyEqualityCheck: (() -> Unit)?,
) {
    /**
     * Incremented each time the dynamic ready keys or anchors change, so every rebuilt remember
     * key carries a new generation value.
     */
    private var rememberGeneration: Long = 0L
    /**
     * Identity object shared by every remember key this instance creates, tying those keys to this
     * prepared index.
     */
    private val rememberAuthority = Any()
    /**
     * These fields must be declared above cachedMediaReplacementState, because its initializer
     * reads them and the generation during construction.
     */
    private var cachedDynamicReadyKeys: Set<String> = emptySet()
    private var cachedDynamicAnchors: List<MediaReplacementAnchor> = emptyList()
    /**
     * Starts as base-only readiness with empty dynamic parts and generation 0, so a call that
     * finds no dynamic rows returns this state unchanged.
     */
    private var cachedMediaReplacementState: DirectChatMediaReplacementPreparedState =
        mediaReplacementStateFor(
            dynamicReadyKeys = cachedDynamicReadyKeys,
            dynamicAnchors = cachedDynamicAnchors,
        )

    /**
     * Derive media replacement gating for the current active upload window and
     * exact-final-row overlay handoffs using a logarithmic lookup into the
     * prepared base candidate index. Visual-upload work is bounded by the
     * caller-owned [activeVisualUploads] window (plus any exact handoff rows),
     * never by the full rendered timeline. [onCandidateRowAccess] is invoked
     * for each candidate row that is accessed. The cached state is returned
     * unchanged when the dynamic ready keys and anchors did not change.
     */
    fun mediaReplacementState(
        activeVisualUploads: List<ChatUploadProgressModel>,
        exactHandoffsByFinalRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
        bitmapOverlayForSource: (TimelinePresentationSourceKey) -> TimelinePresentationBitmapOverlay? = { null },
        onCandidateRowAccess: (() -> Unit)? = null,
    ): DirectChatMediaReplacementPreparedState {
        // A set, so a row reached by several uploads or handoffs is evaluated once.
        val candidateRowIndexes = mutableSetOf<Int>()

        activeVisualUploads.forEach { upload ->
            val visualCandidates = activeCandidatesBySignature[mediaReplacementSignature(upload)].orEmpty()
            val uploadCreatedAt = upload.createdAtMillis
            // Collect candidates created from the upload's creation time up to
            // two minutes after it.
            if (visualCandidates.isNotEmpty()) {
                // Example: upload at 1_000_000 with bucket times 990_000, 1_000_000, 1_050_000,
                // 1_130_000 starts at index 1, collects the rows at 1_000_000 and 1_050_000, and
                // stops at 1_130_000, which is past the 1_120_000 bound.
                val firstMatchIndex = lowerBoundCandidateOnOrAfter(visualCandidates, uploadCreatedAt)
                val upperBoundMillis = uploadCreatedAt + 120_000L
                for (index in firstMatchIndex until visualCandidates.size) {
                    val candidate = visualCandidates[index]
                    // Buckets are sorted by creation time, so the first candidate past the bound
                    // ends the scan.
                    if (candidate.createdAtMillis > upperBoundMillis) break
                    candidateRowIndexes += candidate.rowIndex
                }
            }
        }

        // Final-row keys missing from the prepared index are ignored.
        exactHandoffsByFinalRowKey.keys.forEach { finalRowKey ->
            rowIndexByFinalRowKey[finalRowKey]?.let { rowIndex ->
                candidateRowIndexes += rowIndex
            }
        }

        val readyRowKeys = linkedSetOf<String>()
        val outboundAnchors = mutableListOf<MediaReplacementAnchor>()
        // Visiting rows in ascending index order keeps anchor order stable, which matters because
        // the list comparison below depends on order.
        candidateRowIndexes.sorted().forEach { rowIndex ->
            onCandidateRowAccess?.invoke()
            // Indexes come from baseRows itself, so this only skips when the index is out of
            // range.
            val row = baseRows.getOrNull(rowIndex) ?: return@forEach
            // Rows ready in the base are already covered by the base half of the composite state,
            // so they are not repeated in the dynamic part.
            if (row.lazyKey in baseReadyRowKeys) return@forEach
            if (
                isReadyForMediaReplacement(
                    row = row,
                    exactHandoffsByFinalRowKey = exactHandoffsByFinalRowKey,
                    bitmapOverlayForSource = bitmapOverlayForSource,
                )
            ) {
                readyRowKeys += row.lazyKey
                val replacementAnchor = outboundMediaReplacementAnchor(row)
                if (replacementAnchor != null) {
                    outboundAnchors += replacementAnchor
                }
            }
        }

        // Set equality ignores order, but list equality does not. A different anchor order
        // therefore counts as a change and produces a new generation.
        if (
            readyRowKeys == cachedDynamicReadyKeys &&
            outboundAnchors == cachedDynamicAnchors
        ) {
            return cachedMediaReplacementState
        }

        cachedDynamicReadyKeys = readyRowKeys
        cachedDynamicAnchors = outboundAnchors
        rememberGeneration += 1L
        cachedMediaReplacementState =
            mediaReplacementStateFor(
                dynamicReadyKeys = cachedDynamicReadyKeys,
                dynamicAnchors = cachedDynamicAnchors,
            )
        return cachedMediaReplacementState
    }

    /**
     * The composites pair the fixed base collections with the current dynamic ones. The remember
     * key reads rememberGeneration at the moment the state is built.
     */
    private fun mediaReplacementStateFor(
        dynamicReadyKeys: Set<String>,
        dynamicAnchors: List<MediaReplacementAnchor>,
    ): DirectChatMediaReplacementPreparedState =
        DirectChatMediaReplacementPreparedState(
            readyRowKeys = CompositeTimelineRowKeySet(baseReadyRowKeys, dynamicReadyKeys),
            outboundAnchors = CompositeMediaReplacementAnchorList(baseReadyOutboundAnchors, dynamicAnchors),
            rememberKey =
                DirectChatMediaReplacementRememberKey(
                    baseAuthority = rememberAuthority,
                    generation = rememberGeneration,
                    onEqualityCheck = onRememberKeyEqualityCheck,
                ),
        )

    /**
     * Resolve explicit display keys only for prepared rows that own exact
     * final-row overlays and are already ready for replacement, instead of
     * scanning every rendered timeline row.
     */
    fun explicitMediaHandoffDisplayKeys(
        renderedRows: List<ChatTimelineRow>,
        readyRowKeys: Set<String>,
        finalRowDisplayKeyByRowKey: Map<String, String>,
    ): Map<String, String> {
        // With no display keys, no row can yield an explicit key.
        if (finalRowDisplayKeyByRowKey.isEmpty()) return emptyMap()

        // Several final-row keys can point to one row, and distinct makes sure that row is
        // resolved once.
        val rowIndexes = finalRowDisplayKeyByRowKey.keys
            .mapNotNull(rowIndexByFinalRowKey::get)
            .distinct()
            .sorted()
        return rowIndexes.mapNotNull { rowIndex ->
            val row = renderedRows.getOrNull(rowIndex) ?: return@mapNotNull null
            if (row.lazyKey !in readyRowKeys) return@mapNotNull null
            val explicitDisplayKey = explicitMediaHandoffDisplayKey(
                row = row,
                finalRowDisplayKeyByRowKey = finalRowDisplayKeyByRowKey,
            ) ?: return@mapNotNull null
            row.lazyKey to explicitDisplayKey
        }.toMap()
    }

    /**
     * Retain still-live handoff snapshots and merge in active uploads matched to
     * completed rows, resolving those rows through the prepared lazy-key index
     * without another full timeline pass.
     */
    fun effectiveMediaHandoffsByFinalRowKey(
        renderedRows: List<ChatTimelineRow>,
        activeUploads: List<ChatMediaHandoffUploadCandidate>,
        completedDisplayKeyByRowKey: Map<String, String>,
        handoffsByFinalRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
        nowMillis: Long,
    ): Map<String, ChatMediaUploadHandoffSnapshot> {
        // The comparison is strict, so a handoff expiring exactly at nowMillis is discarded.
        val liveHandoffs =
            handoffsByFinalRowKey
                .filterValues { handoff -> handoff.expiresAtMillis > nowMillis }
                .toMutableMap()
        // A completed row is kept only if its lazy key is indexed, its index exists in
        // renderedRows, and it has at least one outbound item anchor.
        val completedRows =
            completedDisplayKeyByRowKey.mapNotNull { (rowKey, displayKey) ->
                val row =
                    rowIndexByLazyKey[rowKey]
                        ?.let(renderedRows::getOrNull)
                        ?: return@mapNotNull null
                val replacementAnchors =
                    outboundMediaReplacementItemAnchors(row)
                        .map { item ->
                            ChatMediaHandoffItemCandidate(
                                finalRowKey = item.finalRowKey,
                                signature = item.signature,
                                createdAtMillis = item.createdAtMillis,
                            )
                        }
                        .takeIf(List<ChatMediaHandoffItemCandidate>::isNotEmpty)
                        ?: return@mapNotNull null
                ChatMediaHandoffRowCandidate(row.lazyKey, displayKey, replacementAnchors)
            }
        // Each matched handoff is resolved against any retained snapshot under the same final-row
        // key. The result replaces that entry, or adds it if none existed.
        matchedActiveMediaHandoffs(completedRows, activeUploads).forEach { (finalRowKey, handoff) ->
            liveHandoffs[finalRowKey] =
                resolvedMediaHandoffSnapshot(
                    retainedHandoff = liveHandoffs[finalRowKey],
                    currentHandoff = handoff,
                )
        }
        return liveHandoffs
    }

    companion object {
        /**
         * Build the prepared replacement index once from the timeline rows.
         * [onStructuralRowAccess] is invoked for each row visited.
         */
        fun from(
            rows: List<ChatTimelineRow>,
            onStructuralRowAccess: (() -> Unit)? = null,
            onRememberKeyEqualityCheck: (() -> Unit)? = null,
        ): DirectChatTimelinePreparedIndex {
            val rowIndexByFinalRowKey = mutableMapOf<String, Int>()
            val rowIndexByLazyKey = mutableMapOf<String, Int>()
            // Insertion-ordered buckets are filled in row order and sorted by creation time when
            // the instance is built.
            val activeCandidatesBySignature = linkedMapOf<String, MutableList<DirectChatMediaReplacementCandidate>>()
            val baseReadyRowKeys = linkedSetOf<String>()
            val baseReadyOutboundAnchors = mutableListOf<MediaReplacementAnchor>()

            rows.forEachIndexed { index, row ->
                onStructuralRowAccess?.invoke()
                // If a lazy key or final-row key appears on several rows, the later row's index
                // overwrites the earlier one.
                rowIndexByLazyKey[row.lazyKey] = index
                finalMediaHandoffRowKeys(row).forEach { finalRowKey ->
                    rowIndexByFinalRowKey[finalRowKey] = index
                }
                outboundMediaReplacementItemAnchors(row).forEach { item ->
                    activeCandidatesBySignature
                        .getOrPut(item.signature) { mutableListOf() }
                        .add(
                            DirectChatMediaReplacementCandidate(
                                rowIndex = index,
                                createdAtMillis = item.createdAtMillis,
                            ),
                        )
                }
                // Base readiness is judged with no handoffs and no bitmap overlays, so it reflects
                // only the row itself. mediaReplacementState adds rows made ready by those inputs.
                if (
                    isReadyForMediaReplacement(
                        row = row,
                        exactHandoffsByFinalRowKey = emptyMap(),
                        bitmapOverlayForSource = { null },
                    )
                ) {
                    baseReadyRowKeys += row.lazyKey
                    outboundMediaReplacementAnchor(row)?.let { anchor ->
                        baseReadyOutboundAnchors += anchor
                    }
                }
            }

            return DirectChatTimelinePreparedIndex(
                baseRows = rows,
                rowIndexByFinalRowKey = rowIndexByFinalRowKey,
                rowIndexByLazyKey = rowIndexByLazyKey,
                activeCandidatesBySignature =
                    activeCandidatesBySignature.mapValues { (_, value) ->
                        value.sortedBy(DirectChatMediaReplacementCandidate::createdAtMillis)
                    },
                baseReadyRowKeys = baseReadyRowKeys,
                baseReadyOutboundAnchors = baseReadyOutboundAnchors,
                onRememberKeyEqualityCheck = onRememberKeyEqualityCheck,
            )
        }

        /**
         * The prepared active-candidate index orders each signature bucket by
         * creation time, so an upload's match window starts at the first
         * candidate at or after the upload creation time.
         */
        private inline fun lowerBoundCandidateOnOrAfter(
            candidates: List<DirectChatMediaReplacementCandidate>,
            createdAtMillis: Long,
        ): Int {
            // Half-open search over [low, high). Example: times 5, 10, 10, 20 with target 10
            // returns 1, and target 25 returns 4, the size, which leaves the caller's loop empty.
            var low = 0
            var high = candidates.size
            while (low < high) {
                // Unsigned shift halves the sum without it turning negative if the addition
                // overflows.
                val mid = (low + high) ushr 1
                if (candidates[mid].createdAtMillis < createdAtMillis) {
                    low = mid + 1
                } else {
                    high = mid
                }
            }
            return low
        }
    }
}
