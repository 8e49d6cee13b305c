/*
 * Pairs a direct-invite revoke request with its prepared request body bytes.
 */
package com.alnemex.android.protocol

class PreparedDirectInviteRevokeRequest internal constructor(
    request: DirectInviteRevokeRequestV1,
    bodyBytes: ByteArray
) : PreparedDirectInviteRequest<DirectInviteRevokeRequestV1>(request, bodyBytes)
