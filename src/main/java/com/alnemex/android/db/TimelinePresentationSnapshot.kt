/*
 * Holds one view of timeline rows with per-source waveform bars and bitmap overlays, plus
 * readiness and decoded-bitmap accounting counts. Companion presets supply empty, pending and
 * failed states.
 */
package com.alnemex.android.db

data class TimelinePresentationSnapshot(
    val renderRows: List<TimelinePresentationRenderModel>,
    val waveformBarsBySource: Map<TimelinePresentationSourceKey, List<Float>>,
    val metadataAuthoritative: Boolean = true,
    val readiness: TimelinePresentationReadiness = TimelinePresentationReadiness.Ready,
    val missingProjectionSources: List<TimelineMissingProjectionRow> = emptyList(),
    val compactBlobOwnerCount: Int = 0,
    val decodedBitmapBytes: Long = 0,
    val decodedBitmapOwnerCount: Int = 0,
    val metadataAuthority: TimelinePresentationMetadataAuthority? = null,
    val bitmapOverlayBySource: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay> = emptyMap(),
) {
    companion object {
        /**
         * Empty keeps the default Ready readiness and authoritative metadata, so isReady is true
         * even with no rows.
         */
        val Empty = TimelinePresentationSnapshot(
            renderRows = emptyList(),
            waveformBarsBySource = emptyMap(),
        )

        /**
         * Pending and Failed both mark metadata as not authoritative.
         */
        val Pending = TimelinePresentationSnapshot(
            renderRows = emptyList(),
            waveformBarsBySource = emptyMap(),
            metadataAuthoritative = false,
            readiness = TimelinePresentationReadiness.Pending,
        )

        val Failed = TimelinePresentationSnapshot(
            renderRows = emptyList(),
            waveformBarsBySource = emptyMap(),
            metadataAuthoritative = false,
            readiness = TimelinePresentationReadiness.Failed,
        )
    }

    // Snapshots compare by identity, not by content.
    override fun hashCode(): Int = System.identityHashCode(this)

    /**
     * A Ready snapshot with even one missing projection row still reports false here.
     */
    val isReady: Boolean
        get() = readiness == TimelinePresentationReadiness.Ready && missingProjectionSources.isEmpty()

    /**
     * Pending yields false for both this and isReady.
     */
    val hasReadFailure: Boolean
        get() = readiness == TimelinePresentationReadiness.Failed

    override fun equals(other: Any?): Boolean = this === other
}
