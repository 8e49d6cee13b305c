/*
 * Declares a singleton marker type with no fields or behaviour.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3ReceiptNetworkProvenance
