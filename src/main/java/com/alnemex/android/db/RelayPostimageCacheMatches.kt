/*
 * Checks whether a cached relay file's typed metadata matches the presentation.
 */
package com.alnemex.android.db

import java.io.File

private suspend fun relayPostimageCacheMatches(
    file: File,
    presentation: TimelinePayloadPresentationEntity,
): Boolean = file.matchesTypedRelayMetadata(presentation)
