package com.alnemex.android.db

/** Local gate derived from visible P2P contact-request rows for a contact pair. */
enum class ContactRequestMessagingGate {
    /** Accepted request — normal messaging allowed. */
    Allowed,

    /** No stored request. */
    NoRequest,

    /** Inbound pending — outbound blocked; inbound quarantined. */
    PendingIncoming,

    /** Outbound pending — outbound blocked; inbound from that peer also quarantined. */
    PendingOutgoing,

    /** Terminal rejected — blocks normal messaging. */
    Rejected,

    /** Terminal retracted — blocks normal messaging. */
    Retracted,

    /** Terminal expired — blocks normal messaging. */
    Expired,
    ;

    /**
     * Only Allowed and NoRequest let normal messages through. Every pending or terminal gate
     * blocks them.
     */
    val blocksNormalMessaging: Boolean
        get() = when (this) {
            Allowed, NoRequest -> false
            PendingIncoming,
            PendingOutgoing,
            Rejected,
            Retracted,
            Expired,
            -> true
        }

    /**
     * Terminal gates block messaging but do not hold inbound messages; only the two pending gates
     * quarantine.
     */
    val quarantinesInboundMessage: Boolean
        get() = this == PendingIncoming || this == PendingOutgoing
}
