package com.alnemex.android.i18n

import java.util.Locale

fun alnemexText(source: String): String = AlneMexText.text(source)

fun alnemexText(source: String, vararg args: Any): String = AlneMexText.format(source, *args)

fun alnemexLocale(): Locale = AlneMexText.locale()

fun AlneMexAppLanguage.displayName(): String = when (this) {
    AlneMexAppLanguage.System -> alnemexText("Systemsprache")
    AlneMexAppLanguage.German -> "Deutsch"
    AlneMexAppLanguage.English -> "English"
    AlneMexAppLanguage.Spanish -> "Español"
    AlneMexAppLanguage.French -> "Français"
    AlneMexAppLanguage.Portuguese -> "Português"
    AlneMexAppLanguage.BrazilianPortuguese -> "Portugues (Brasil)"
    AlneMexAppLanguage.ChineseSimplified -> ""
    AlneMexAppLanguage.ChineseTraditional -> ""
    AlneMexAppLanguage.Japanese -> ""
    AlneMexAppLanguage.Korean -> ""
    AlneMexAppLanguage.Russian -> ""
    AlneMexAppLanguage.Arabic -> ""
    AlneMexAppLanguage.Hindi -> ""
    AlneMexAppLanguage.Italian -> "Italiano"
    AlneMexAppLanguage.Dutch -> "Nederlands"
    AlneMexAppLanguage.Polish -> "Polski"
    AlneMexAppLanguage.Turkish -> ""
    AlneMexAppLanguage.Greek -> ""
    AlneMexAppLanguage.Czech -> ""
    AlneMexAppLanguage.Slovak -> "Slovenčina"
}

fun AlneMexAppLanguage.summary(): String = when (this) {
    AlneMexAppLanguage.System -> alnemexText("Geraetesprache")
    else -> displayName()
}
