/*
 * An IllegalStateException subtype without a message or cause, told apart only by its type.
 */
package com.alnemex.android.fast

internal class FastReceiptAdmissionDeferredException : IllegalStateException()
