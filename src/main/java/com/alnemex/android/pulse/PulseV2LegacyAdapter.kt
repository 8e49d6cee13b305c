/*
 * Picks a post's primary URL and parses ISO-8601 instants into epoch milliseconds.
 */
package com.alnemex.android.pulse

import java.time.Instant

/**
 * An explicit safe link wins over scanning the text.
 */
fun pulseV2PreferredPrimaryUrl(mutation: PulseV2PostMutation): String? =
    mutation.safePrimaryLinkUrl ?: pulseV2PrimaryUrl(mutation.normalizedContentText)

/**
 * Returns the first space-, newline- or tab-separated token with an http(s) prefix, or null when
 * there is none.
 */
fun pulseV2PrimaryUrl(text: String): String? =
    text.splitToSequence(' ', '\n', '\t')
        .map { it.trim() }
        .firstOrNull { it.startsWith("https://") || it.startsWith("http://") }

/**
 * Any parse failure yields null.
 */
internal fun String.toEpochMillisOrNull(): Long? =
    try {
        Instant.parse(trim()).toEpochMilli()
    } catch (e: Exception) {
        null
    }
