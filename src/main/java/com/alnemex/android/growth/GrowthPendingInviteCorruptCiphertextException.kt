/*
 * Checked exception with no message, only an optional cause, declared by both open methods of the
 * cryptor.
 */
package com.alnemex.android.growth

class GrowthPendingInviteCorruptCiphertextException(cause: Throwable? = null) : Exception(null, cause)
