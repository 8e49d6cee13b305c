/*
 * Lists every reason a runtime config can be rejected, covering envelope, encoding, key,
 * signature, payload, targeting, time-window, revision, rollout and policy checks.
 */
package com.alnemex.android.growth

internal enum class GrowthRuntimeConfigRejection {
    MalformedEnvelope,
    UnsupportedEnvelopeSchema,
    UnsupportedAlgorithm,
    InvalidBase64Url,
    UnknownKey,
    InvalidSignature,
    MalformedPayload,
    UnsupportedPayloadSchema,
    InvalidContext,
    WrongAudience,
    WrongEnvironment,
    InvalidTargets,
    BuildBelowMinimum,
    NoMatchingTarget,
    InvalidTimeWindow,
    FutureIssued,
    Expired,
    InvalidRevision,
    InvalidRollout,
    InvalidPolicy,
}
