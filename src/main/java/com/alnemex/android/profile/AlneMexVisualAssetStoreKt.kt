/*
 * Chooses which unreferenced assets to delete, oldest first, until the remaining unreferenced
 * bytes and count both fall within the given limits.
 */
package com.alnemex.android.profile

fun selectUnreferencedVisualAssetsForPruning(
    candidates: Collection<AlneMexVisualAssetPruneCandidate>,
    referencedCanonicalPaths: Set<String>,
    maximumUnreferencedBytes: Long,
    maximumUnreferencedAssetCount: Int
): List<AlneMexVisualAssetPruneCandidate> {
    require(maximumUnreferencedBytes >= 0L)
    require(maximumUnreferencedAssetCount >= 0)

    // Sorting by modification time and then by path keeps the choice stable when times tie.
    val eligible = candidates
        .asSequence()
        .filterNot { it.canonicalPath in referencedCanonicalPaths }
        .sortedWith(
            compareBy<AlneMexVisualAssetPruneCandidate> { it.lastModifiedMillis }
                .thenBy { it.canonicalPath }
        )
        .toList()
    var remainingBytes = eligible.sumOf { it.sizeBytes }
    var remainingCount = eligible.size
    // Already within both limits, so nothing is selected.
    if (remainingBytes <= maximumUnreferencedBytes && remainingCount <= maximumUnreferencedAssetCount) {
        return emptyList()
    }

    // Example: three 40-byte unreferenced assets with limits of 100 bytes and 5 assets lose only
    // the oldest, leaving 80 bytes.
    return buildList {
        for (candidate in eligible) {
            if (remainingBytes <= maximumUnreferencedBytes &&
                remainingCount <= maximumUnreferencedAssetCount
            ) {
                break
            }
            add(candidate)
            remainingBytes = (remainingBytes - candidate.sizeBytes).coerceAtLeast(0L)
            remainingCount -= 1
        }
    }
}
