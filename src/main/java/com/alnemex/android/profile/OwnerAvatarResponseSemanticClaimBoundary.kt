/*
 * Marks whether an owner avatar response claim precedes any upload or transport I/O.
 */
package com.alnemex.android.profile

enum class OwnerAvatarResponseSemanticClaimBoundary {
    BeforeAnyUploadOrTransportIo,
    MediaGenerationOrUploadMayHaveStarted
}
