/*
 * Signals a deferred final admission, so the attempt is restored unsent.
 */
package com.alnemex.android.fast

internal class FastReceiptUseCaseAdmissionDeferredException : IllegalStateException()
