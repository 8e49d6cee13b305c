package com.alnemex.android.i18n

// Russian table of the extra texts. No Russian entries were written yet, so these texts fall back to English.
internal object AlneMexTextExtraTranslations_ru {
    val map: Map<String, String> = emptyMap()
}
