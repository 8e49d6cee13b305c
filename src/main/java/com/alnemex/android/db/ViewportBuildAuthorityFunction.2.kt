package com.alnemex.android.db

/**
 * Asks the repository which metadata authority a build for this emission runs under.
 */
internal class ViewportBuildAuthorityFunction(
    private val repository: TimelinePresentationRepository
) : (TimelineMetadataEmission) -> TimelinePresentationMetadataAuthority {
    override fun invoke(emission: TimelineMetadataEmission): TimelinePresentationMetadataAuthority =
        repository.viewportBuildAuthority(emission)
}
