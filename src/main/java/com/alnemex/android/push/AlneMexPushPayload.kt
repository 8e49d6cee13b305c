package com.alnemex.android.push

/**
 * Blank text and the literal words "null" or "undefined", in any case, become null.
 */
internal fun String?.cleanOrNull(): String? = this?.trim()?.takeIf {
    it.isNotEmpty() && !it.equals("null", true) && !it.equals("undefined", true)
}
