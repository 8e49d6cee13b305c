/*
 * Bundles presentation and attachment transport entities with waveform samples and asset and
 * full-content mutations into one immutable value.
 */
package com.alnemex.android.db

data class TimelineProjectionBundle(
    val presentation: TimelinePayloadPresentationEntity,
    val attachmentTransport: TimelineAttachmentTransportEntity,
    val waveformSamples: List<TimelineWaveformSampleEntity>,
    val assetMutations: List<PresentationAssetMutation>,
    val fullContentMutation: TimelineFullContentMutation,
)
