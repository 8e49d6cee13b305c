/*
 * Marker exception thrown when receipt verification should be retried, not rejected.
 */
package com.alnemex.android.growth

internal class DirectInviteOnlineReceiptVerificationRetryableException : IllegalStateException()
