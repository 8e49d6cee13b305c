/*
 * Recognises JSON content types by pattern matching.
 */
package com.alnemex.android.growth

import kotlin.text.Regex
import kotlin.text.RegexOption

object GrowthRuntimeContentType {
    private val jsonPattern =
        Regex("^application/json(?:\\s*;\\s*charset\\s*=\\s*(?:utf-8|\\\"utf-8\\\"))?$", RegexOption.IGNORE_CASE)

    /**
     * Trims the input first and matches case-insensitively, so a quoted or unquoted utf-8 charset
     * passes; null yields false.
     */
    fun isJson(raw: String?): Boolean =
        raw?.trim()?.matches(jsonPattern) == true
}
