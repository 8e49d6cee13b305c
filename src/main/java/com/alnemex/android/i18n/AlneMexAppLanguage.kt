/*
 * Lists the selectable app languages, each with a language tag; System has none.
 */
package com.alnemex.android.i18n

enum class AlneMexAppLanguage(val code: String?) {
    System(null),
    German("de"),
    English("en"),
    Spanish("es"),
    French("fr"),
    Portuguese("pt-PT"),
    BrazilianPortuguese("pt-BR"),
    ChineseSimplified("zh-CN"),
    ChineseTraditional("zh-TW"),
    Japanese("ja"),
    Korean("ko"),
    Russian("ru"),
    Arabic("ar"),
    Hindi("hi"),
    Italian("it"),
    Dutch("nl"),
    Polish("pl"),
    Turkish("tr"),
    Greek("el"),
    Czech("cs"),
    Slovak("sk"),
    ;

    companion object {
        /**
         * Matches the enum name, not the code, so "German" yields German, but "de", null or an
         * unknown name yields System.
         */
        fun fromRaw(raw: String?): AlneMexAppLanguage {
            return entries.firstOrNull { it.name == raw } ?: System
        }
    }
}
