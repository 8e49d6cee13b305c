/*
 * Holds one generation's metadata plus a bitmap overlay per source for list cards. from strips the
 * generation to metadata, records the expected revision of each row's source and allocates one
 * MutableState per source. It then feeds the same generation through applyGeneration to load
 * bitmaps. Later generations with an equal metadata key update overlays in place: only
 * revision-matching, usable overlays are accepted, and the retained set is bounded by count and
 * bytes, evicting the oldest first. Only the per-source states whose overlay changed are written.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.db.TimelinePresentationSourceKey

/**
 * Stable, keyed bitmap presentation for LazyColumn card owners.
 *
 * Metadata is keyed and slot-stable. A separate [MutableState] is allocated per
 * card owner, holding at most its retained overlay.
 */
internal class StableTimelinePresentationState private constructor(
    val metadataSnapshot: TimelinePresentationSnapshot,
    private val metadataKey: StableTimelinePresentationMetadataKey,
    private val expectedRevisionBySource: Map<TimelinePresentationSourceKey, String>,
    private val overlayStateBySource:
        Map<TimelinePresentationSourceKey, MutableState<TimelinePresentationBitmapOverlay?>>
) {
    /**
     * Shared null state returned for sources outside this metadata, so callers always receive a
     * State.
     */
    private val emptyOverlayState = mutableStateOf<TimelinePresentationBitmapOverlay?>(null)
    /**
     * Insertion-ordered map whose first entry counts as oldest during eviction; each generation
     * replaces it with a new map instead of mutating it.
     */
    private var retainedOverlays =
        LinkedHashMap<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>()
    private val retainedSourceKeysState = mutableStateOf<Set<TimelinePresentationSourceKey>>(
        emptySet()
    )

    val retainedSourceKeys: Set<TimelinePresentationSourceKey>
        get() = retainedSourceKeysState.value

    /**
     * Sums bytes over distinct bitmap allocations, the same measure the eviction loop checks.
     */
    internal fun retainedBitmapBytesForTesting(): Long =
        retainedOverlays.values.uniqueBitmapAllocationBytes()

    fun overlayState(
        source: TimelinePresentationSourceKey
    ): State<TimelinePresentationBitmapOverlay?> {
        return overlayStateBySource[source] ?: emptyOverlayState
    }

    fun applyGeneration(
        generation: TimelinePresentationSnapshot
    ): StableTimelinePresentationUpdate {
        // Non-authoritative, failed-read or mismatched generations change nothing and report zero
        // accepted owners.
        if (!accepts(generation)) {
            return StableTimelinePresentationUpdate(
                incomingOwnerCount = generation.bitmapOverlayBySource.size,
                acceptedOwnerCount = 0,
                mutatedSourceCount = 0,
                retainedOwnerCount = retainedOverlays.size
            )
        }

        check(generation.bitmapOverlayBySource.size <=
            32) {
            "Stable presentation generation exceeded its hard owner limit."
        }

        val nextRetained = LinkedHashMap(retainedOverlays)
        var acceptedOwnerCount = 0
        generation.bitmapOverlayBySource.forEach { (source, incoming) ->
            val expectedRevision = expectedRevisionBySource[source] ?: return@forEach
            if (incoming.sourceRevision != expectedRevision) return@forEach
            // A source is skipped when it has no metadata row, its revision differs, or
            // exactUsableOverlay returns null. Removing before the call moves an accepted source
            // to the end of the order, and a rejected source also loses its previous overlay.
            val accepted = incoming.exactUsableOverlay(nextRetained.remove(source))
                ?: return@forEach
            nextRetained[source] = accepted
            acceptedOwnerCount += 1
        }
        // Evict the oldest owners until at most 32 remain within 24 MiB of bitmaps.
        while (nextRetained.size > 32 ||
            nextRetained.values.uniqueBitmapAllocationBytes() >
            25_165_824L) {
            // Example: with 33 retained owners the first is dropped, and if the remaining overlays
            // still exceed 25,165,824 bytes more are removed from the front; break stops on an
            // empty map.
            val oldest = nextRetained.entries.firstOrNull()?.key ?: break
            nextRetained.remove(oldest)
        }

        // Mutate only sources whose retained overlay changed, so unchanged rows
        // are not invalidated.
        var mutatedSourceCount = 0
        (retainedOverlays.keys + nextRetained.keys).forEach { source ->
            val oldValue = retainedOverlays[source]
            val newValue = nextRetained[source]
            if (oldValue != newValue) {
                overlayStateBySource[source]?.value = newValue
                mutatedSourceCount += 1
            }
        }
        retainedOverlays = nextRetained
        val nextRetainedSourceKeys = nextRetained.keys.toSet()
        // Writes the key set only when it differs, so an equal set does not invalidate observers.
        if (retainedSourceKeysState.value != nextRetainedSourceKeys) {
            retainedSourceKeysState.value = nextRetainedSourceKeys
        }
        return StableTimelinePresentationUpdate(
            incomingOwnerCount = generation.bitmapOverlayBySource.size,
            acceptedOwnerCount = acceptedOwnerCount,
            mutatedSourceCount = mutatedSourceCount,
            retainedOwnerCount = nextRetained.size
        )
    }

    internal fun acceptsMetadata(generation: TimelinePresentationSnapshot): Boolean {
        // Compares the generation's derived key with the one captured when this state was built.
        return generation.stableMetadataKey() == metadataKey
    }

    private fun accepts(generation: TimelinePresentationSnapshot): Boolean {
        return generation.metadataAuthoritative &&
            !generation.hasReadFailure &&
            acceptsMetadata(generation)
    }

    companion object {
        fun from(
            generation: TimelinePresentationSnapshot
        ): StableTimelinePresentationState {
            val metadata = generation.metadataOnlySnapshot()
            val expectedRevisions = metadata.renderRows.associate { model ->
                TimelinePresentationSourceKey(
                    model.row.presentation.sourceKind,
                    model.row.presentation.sourceId
                ) to model.row.presentation.sourceRevision
            }
            val key = generation.stableMetadataKey()
            val state = StableTimelinePresentationState(
                metadataSnapshot = metadata,
                metadataKey = key,
                expectedRevisionBySource = expectedRevisions,
                overlayStateBySource = expectedRevisions.keys.associateWith {
                    mutableStateOf<TimelinePresentationBitmapOverlay?>(null)
                }
            )
            // Loads the generation's own bitmaps; a non-authoritative or failed-read generation
            // leaves every overlay null.
            state.applyGeneration(generation)
            return state
        }
    }
}
