package com.alnemex.android.growth

/**
 * Private to this file, so no other file can refer to this object.
 */
private data object DirectInviteRecoveryV3ReceiptNetworkProjectionProvenance
