/*
 * Indexes each row model that has a SQL presentation snapshot by its source key, then patches
 * bitmap overlays into only the rows they target. The factory walks the rows once to build a
 * source-key lookup and a per-row grouping. apply builds a one-shot map of replaced rows and wraps
 * it in a sparse list. bind instead returns a list that re-reads overlay state on every get, and
 * it caches that list per state instance.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey

/** Applies bitmap-only patches at the target timeline row instead of copying the whole row list. */
internal class ChatTimelineBitmapOverlayIndex private constructor(
    private val baseRows: List<ChatTimelineRow>,
    private val targetBySource: Map<TimelinePresentationSourceKey, Target>,
    private val targetsByRowIndex: Map<Int, List<Pair<TimelinePresentationSourceKey, Target>>>,
) {
    /**
     * Paired with boundRows: both are set together in bind, so boundRows is non-null whenever this
     * is.
     */
    private var boundPresentationState: StableTimelinePresentationState? = null
    private var boundRows: List<ChatTimelineRow>? = null

    fun apply(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>,
        onRowReplacementAttempt: (() -> Unit)? = null,
    ): List<ChatTimelineRow> {
        // Returning the base list itself avoids allocating a wrapper when nothing can be patched.
        if (baseRows.isEmpty() || overlays.isEmpty()) return baseRows
        // More than 32 overlays throws IllegalStateException before any row is touched.
        check(overlays.size <= 32) {
            "Timeline bitmap overlay exceeded its hard owner limit."
        }

        val replacements = LinkedHashMap<Int, ChatTimelineRow>(overlays.size)
        // Sources with no target are skipped without invoking the callback. Several sources on one
        // row chain: two models at row 4 each read the row already patched by the other, so
        // earlier patches survive.
        overlays.forEach { (source, overlay) ->
            val target = targetBySource[source] ?: return@forEach
            val rowIndex = target.rowIndex
            onRowReplacementAttempt?.invoke()
            val currentRow = replacements[rowIndex] ?: baseRows[rowIndex]
            val updatedRow = apply(target, currentRow, overlay)
            // A model returning itself means no change, so no replacement entry is stored.
            if (updatedRow !== currentRow) {
                replacements[rowIndex] = updatedRow
            }
        }
        return if (replacements.isEmpty()) baseRows else ChatTimelineBitmapOverlayList(baseRows, replacements)
    }

    fun bind(overlays: StableTimelinePresentationState): List<ChatTimelineRow> {
        // Reuse is decided by identity, so a new but equal state object builds a fresh list.
        if (boundPresentationState === overlays) {
            return checkNotNull(boundRows)
        }
        val rows = StableChatTimelineBitmapOverlayList(overlays)
        boundPresentationState = overlays
        boundRows = rows
        return rows
    }

    private inner class StableChatTimelineBitmapOverlayList(
        private val overlays: StableTimelinePresentationState,
    ) : AbstractList<ChatTimelineRow>() {
        override val size: Int
            get() = baseRows.size

        /**
         * Patches are recomputed on each read and never stored, so results reflect overlay values
         * at read time; rows without targets come back unchanged.
         */
        override fun get(index: Int): ChatTimelineRow {
            var row = baseRows[index]
            val targets = targetsByRowIndex[index].orEmpty()
            for ((source, target) in targets) {
                val overlay = overlays.overlayState(source).value ?: continue
                row = apply(target, row, overlay)
            }
            return row
        }

        /**
         * Identity equality keeps comparisons from calling get, and so patching, on every row;
         * distinct wrappers are never equal.
         */
        override fun equals(other: Any?): Boolean = this === other

        override fun hashCode(): Int = System.identityHashCode(this)
    }

    /**
     * modelIndex is 0 for single-message rows and the slot within models for group rows.
     */
    private data class Target(
        val rowIndex: Int,
        val modelIndex: Int,
        val kind: TargetKind,
    )

    private enum class TargetKind {
        Message,
        MediaGroup,
        FastMessage,
        FastMediaGroup,
    }

    /**
     * Each cast assumes the row still has the kind recorded by from, and another row type throws
     * ClassCastException. A branch returns the input row itself when the model is unchanged, which
     * callers test by identity. Group branches copy the model list before replacing one slot.
     */
    private fun apply(
        target: Target,
        row: ChatTimelineRow,
        overlay: com.alnemex.android.db.TimelinePresentationBitmapOverlay,
    ): ChatTimelineRow = when (target.kind) {
        TargetKind.Message -> {
            val message = row as ChatTimelineRow.Message
            val patched = message.model.withBitmapOverlay(overlay)
            if (patched === message.model) message else ChatTimelineRow.Message(patched)
        }
        TargetKind.MediaGroup -> {
            val group = row as ChatTimelineRow.MediaGroup
            val current = group.models[target.modelIndex]
            val patched = current.withBitmapOverlay(overlay)
            if (patched === current) group else {
                val models = group.models.toMutableList()
                models[target.modelIndex] = patched
                ChatTimelineRow.MediaGroup(models)
            }
        }
        TargetKind.FastMessage -> {
            val message = row as ChatTimelineRow.FastMessage
            val current = message.model.messageModel
            val patched = current.withBitmapOverlay(overlay)
            if (patched === current) message else {
                ChatTimelineRow.FastMessage(message.model.copy(messageModel = patched))
            }
        }
        TargetKind.FastMediaGroup -> {
            val group = row as ChatTimelineRow.FastMediaGroup
            val current = group.models[target.modelIndex]
            val patched = current.messageModel.withBitmapOverlay(overlay)
            if (patched === current.messageModel) group else {
                val models = group.models.toMutableList()
                models[target.modelIndex] = current.copy(messageModel = patched)
                ChatTimelineRow.FastMediaGroup(models)
            }
        }
    }

    companion object {
        fun from(
            rows: List<ChatTimelineRow>,
            onStructuralRowAccess: (() -> Unit)? = null,
        ): ChatTimelineBitmapOverlayIndex {
            // A key seen twice keeps only its later target, so each source patches one slot.
            val targets = LinkedHashMap<TimelinePresentationSourceKey, Target>()
            rows.forEachIndexed { rowIndex, row ->
                onStructuralRowAccess?.invoke()
                when (row) {
                    is ChatTimelineRow.Message -> addTarget(row.model, targets, Target(rowIndex, 0, TargetKind.Message))
                    is ChatTimelineRow.MediaGroup -> row.models.forEachIndexed { modelIndex, model ->
                        addTarget(model, targets, Target(rowIndex, modelIndex, TargetKind.MediaGroup))
                    }
                    is ChatTimelineRow.FastMessage ->
                        addTarget(row.model.messageModel, targets, Target(rowIndex, 0, TargetKind.FastMessage))
                    is ChatTimelineRow.FastMediaGroup -> row.models.forEachIndexed { modelIndex, model ->
                        addTarget(model.messageModel, targets, Target(rowIndex, modelIndex, TargetKind.FastMediaGroup))
                    }
                    is ChatTimelineRow.DaySeparator -> Unit
                }
            }
            // Per-row lists keep insertion order, so get applies a row's patches in model order.
            val targetsByRow = targets.entries
                .groupBy({ it.value.rowIndex }) { it.key to it.value }
            return ChatTimelineBitmapOverlayIndex(rows, targets, targetsByRow)
        }

        private fun addTarget(
            model: ChatMessageRowModel,
            targets: MutableMap<TimelinePresentationSourceKey, Target>,
            target: Target,
        ) {
            // Models without sqlPresentation, like every day separator, get no target and are
            // never patched.
            val snapshot = model.sqlPresentation ?: return
            targets[
                TimelinePresentationSourceKey(snapshot.sourceKind, snapshot.sourceId),
            ] = target
        }
    }
}
