package com.alnemex.android.protocol

/**
 * Classifies the provenance of persisted v2 contact-invite ingress.
 */
enum class ContactInviteV2StoredIngressProvenance {
    ContactInviteV2,

    ExplicitLegacy,

    Ambiguous
}
