package com.alnemex.android.config

// Reads fields of the given class reflectively; a missing or mistyped field yields the default.
class AlneMexBuildConfigRuntimeReader(
    private val sourceClass: Class<*>,
) {
    /**
     * False when the field is absent, unreadable or not a Boolean.
     */
    fun boolean(name: String): Boolean =
        runCatching { sourceClass.getField(name).get(null) as? Boolean }
            .getOrNull() == true

    /**
     * Empty when the field is absent, null or not a String.
     */
    fun string(name: String): String =
        runCatching { sourceClass.getField(name).get(null) as? String }
            .getOrNull()
            .orEmpty()

    /**
     * Fallback is returned whenever the field is absent or not an Int.
     */
    fun int(
        name: String,
        fallback: Int,
    ): Int =
        runCatching { sourceClass.getField(name).get(null) as? Int }
            .getOrNull()
            ?: fallback
}
