package com.alnemex.android.profile

/** What beginInboundRequest found for an incoming avatar request id. */
sealed interface InboundAvatarRequestDisposition {
    data object New : InboundAvatarRequestDisposition

    data object Rejected : InboundAvatarRequestDisposition

    /** The request was answered before; the stored response may be sent again. */
    data class Replay(
        val responsePayload: String,
        val ownerMaterialFingerprint: String,
    ) : InboundAvatarRequestDisposition
}
