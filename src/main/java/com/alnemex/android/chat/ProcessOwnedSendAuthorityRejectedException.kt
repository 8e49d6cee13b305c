/*
 * Signals a refused authority step and names that operation in its message.
 */
package com.alnemex.android.chat

class ProcessOwnedSendAuthorityRejectedException(operation: String) :
    IllegalStateException("Process-owned send authority rejected: $operation")
