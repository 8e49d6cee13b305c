package com.alnemex.android.i18n

// Greek table of the extra texts. No Greek entries were written yet, so these texts fall back to English.
internal object AlneMexTextExtraTranslations_el {
    val map: Map<String, String> = emptyMap()
}
