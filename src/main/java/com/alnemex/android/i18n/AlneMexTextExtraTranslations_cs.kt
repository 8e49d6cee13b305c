package com.alnemex.android.i18n

// Lazily built Czech translation map, merged from the map chunks.
object AlneMexTextExtraTranslations_cs {
    val map: Map<String, String> by lazy {
        buildMap<String, String> {
            // On duplicate keys, a later chunk's value replaces an earlier one.
            putAll(chunk0())
            putAll(chunk1())
            putAll(chunk2())
            putAll(chunk3())
            putAll(chunk4())
            putAll(chunk5())
            putAll(chunk6())
        }
    }
}
