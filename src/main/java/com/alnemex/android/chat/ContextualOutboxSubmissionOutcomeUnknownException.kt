/*
 * IOException for a broadcast with an unknown submission result; it keeps the prepared transaction
 * id, which may be null.
 */
package com.alnemex.android.chat

import java.io.IOException

class ContextualOutboxSubmissionOutcomeUnknownException(
        val preparedTxId: String?,
        cause: Throwable,
) : IOException("Broadcast submission outcome is unknown.", cause)
