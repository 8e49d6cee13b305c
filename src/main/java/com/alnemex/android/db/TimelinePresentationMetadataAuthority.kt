/*
 * Holds one generation of render metadata, whose equality means the very same three list instances
 * plus an equal bitmap scope. Two generations built from separate but equal-content lists compare
 * unequal.
 */
package com.alnemex.android.db

/** One render-metadata generation; row lists compare by identity, the bitmap scope by value. */
class TimelinePresentationMetadataAuthority(
    private val presentations: List<TimelinePresentationRenderRow>,
    private val samples: List<TimelineWaveformSampleEntity>,
    private val missing: List<TimelineMissingProjectionRow>,
    private val bitmapScope: SqlPresentationBitmapCacheScope,
) {
    override fun equals(other: Any?): Boolean =
        other is TimelinePresentationMetadataAuthority &&
            presentations === other.presentations &&
            samples === other.samples &&
            missing === other.missing &&
            bitmapScope == other.bitmapScope

    /**
     * Identity hashes match the reference checks in equals, so equal authorities always hash
     * alike.
     */
    override fun hashCode(): Int =
        ((System.identityHashCode(presentations) * 31 + System.identityHashCode(samples)) * 31 +
            System.identityHashCode(missing)) * 31 + bitmapScope.hashCode()
}
