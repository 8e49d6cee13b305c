/*
 * Pairs a receipt verify request with the exact body bytes prepared for it.
 */
package com.alnemex.android.protocol

class PreparedDirectInviteReceiptVerifyRequest internal constructor(
    request: DirectInviteReceiptVerifyRequestV1,
    bodyBytes: ByteArray
) : PreparedDirectInviteRequest<DirectInviteReceiptVerifyRequestV1>(request, bodyBytes)
