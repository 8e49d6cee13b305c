/*
 * Formats a throwable as "SimpleName: message", treating a null message as empty and cutting the
 * text to 300 characters.
 */
package com.alnemex.android.groups

internal fun Throwable.safeMessage(): String =
    "${javaClass.simpleName}: ${message.orEmpty()}".take(300)
