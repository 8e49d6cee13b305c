/*
 * Pairs a create request with its body bytes, and also holds a policySeam value.
 */
package com.alnemex.android.protocol

class PreparedDirectInviteCreateRequest internal constructor(
    request: DirectInviteCreateRequestV1,
    bodyBytes: ByteArray,
    val policySeam: DirectInviteVerifiedPolicySeam
) : PreparedDirectInviteRequest<DirectInviteCreateRequestV1>(request, bodyBytes)
