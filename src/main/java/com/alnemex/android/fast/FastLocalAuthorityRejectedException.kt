/*
 * Signals a refused operation, naming it and keeping any cause.
 */
package com.alnemex.android.fast

class FastLocalAuthorityRejectedException(
    operation: String,
    cause: Throwable? = null
) : IllegalStateException(
    "Fast local wallet authority rejected: $operation",
    cause
)
