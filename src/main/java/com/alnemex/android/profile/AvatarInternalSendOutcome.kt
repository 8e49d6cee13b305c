/*
 * Outcomes of an internal avatar send: all except Denied and Failed count as accepted, and only
 * RemoteDurableWithTarget is advertisement evidence.
 */
package com.alnemex.android.profile

internal enum class AvatarInternalSendOutcome {
    Denied,
    Failed,
    Queued,
    RemoteDurableWithoutTarget,
    RemoteDurableWithTarget;

    val accepted: Boolean
        get() = this != Denied && this != Failed

    val advertisementEvidence: Boolean
        get() = this == RemoteDurableWithTarget
}
