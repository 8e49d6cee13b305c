/*
 * Resolves strings and user-facing error text in the stored app language; the error helpers trim
 * the raw message, use AlneMexText.knownLocalizedText when it gives a result, and otherwise fall
 * back to alnemexText of the source.
 */
package com.alnemex.android.i18n

import android.content.Context

/**
 * Loads the stored language on every call, which also reconfigures AlneMexText.
 */
fun alnemexString(
    context: Context,
    resourceId: Int,
    vararg args: Any,
): String =
    with(AlneMexLocalization.localizedContextForStoredLanguage(context)) {
        // With no args the text is returned unformatted, so a literal percent sign in the resource
        // is not read as a format specifier.
        if (args.isEmpty()) {
            getString(resourceId)
        } else {
            getString(resourceId, *args)
        }
    }

// Receiver forms of alnemexString and localizedUiError, as the callers write them.
@JvmName("alnemexStringOf")
fun Context.alnemexString(resourceId: Int, vararg args: Any): String = alnemexString(this, resourceId, *args)

@JvmName("localizedUiErrorOf")
fun Throwable?.localizedUiError(fallbackSource: String): String = localizedUiError(this, fallbackSource)

/**
 * A null throwable, a null message, or one like "  " that trims to empty all give
 * alnemexText(fallbackSource).
 */
fun localizedUiError(
    throwable: Throwable?,
    fallbackSource: String,
): String =
    throwable
        ?.message
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { AlneMexText.knownLocalizedText(it) }
        ?: alnemexText(fallbackSource)

fun localizedUiMessage(
    rawMessage: String?,
    fallbackSource: String,
): String =
    rawMessage
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { AlneMexText.knownLocalizedText(it) }
        ?: alnemexText(fallbackSource)
