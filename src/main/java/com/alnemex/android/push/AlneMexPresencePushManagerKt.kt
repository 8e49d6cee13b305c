package com.alnemex.android.push

import java.net.UnknownHostException

// Walks the cause chain looking for an exception of type T.
private inline fun <reified T : Throwable> Throwable?.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) {
            return true
        }
        current = current.cause
    }
    return false
}

fun isTransientPresencePushFailure(error: Throwable): Boolean {
    // Causes are searched for UnknownHostException, but the message text is matched only on the
    // outer error. A null message counts as empty.
    return error.hasCause<UnknownHostException>() ||
        error.message.orEmpty().contains("unable to resolve host", ignoreCase = true)
}
