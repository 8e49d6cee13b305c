/*
 * Pairs a claim request with the exact body bytes prepared for it.
 */
package com.alnemex.android.protocol

class PreparedDirectInviteClaimRequest internal constructor(
    request: DirectInviteClaimRequestV1,
    bodyBytes: ByteArray
) : PreparedDirectInviteRequest<DirectInviteClaimRequestV1>(request, bodyBytes)
