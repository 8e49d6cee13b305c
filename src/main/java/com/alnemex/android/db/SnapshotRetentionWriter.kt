/*
 * Runs on each published snapshot to keep the retainer's entry for one key and bitmap scope in
 * step with what was published.
 */
package com.alnemex.android.db

/**
 * Failed reads remove the retained snapshot; otherwise metadata-authoritative snapshots
 * are retained while the bitmap scope is still current.
 */
internal class SnapshotRetentionWriter(
    private val repository: TimelinePresentationRepository,
    private val retentionKey: TimelinePresentationScopeRetentionKey,
    private val bitmapScope: SqlPresentationBitmapCacheScope
) : suspend (TimelinePresentationSnapshot) -> Unit {
    override suspend fun invoke(snapshot: TimelinePresentationSnapshot) {
        // The read-failure case is tested first. A failed snapshot is removed even if it is also
        // metadata-authoritative. A snapshot that matches neither case leaves the retainer as it
        // was.
        when {
            snapshot.hasReadFailure -> {
                repository.scopeSnapshotRetainer.remove(
                    key = retentionKey,
                    bitmapScope = bitmapScope
                )
            }

            snapshot.metadataAuthoritative &&
                SqlPresentationBitmapMemory.isCurrent(bitmapScope) -> {
                repository.scopeSnapshotRetainer.retain(
                    key = retentionKey,
                    bitmapScope = bitmapScope,
                    snapshot = snapshot
                )
            }
        }
    }
}
