/*
 * Function object passed as authorityOf. It delegates to repository.viewportBuildAuthority to get
 * the build authority for each metadata emission.
 */
package com.alnemex.android.db

internal class ViewportBuildAuthorityFunction(
    private val repository: TimelinePresentationRepository,
) : Function1<TimelineMetadataEmission, TimelinePresentationMetadataAuthority>{
    override fun invoke(emission: TimelineMetadataEmission): TimelinePresentationMetadataAuthority =
        repository.viewportBuildAuthority(emission)
}
