/*
 * Translates the attachment editor's German labels and color names into eighteen language codes.
 * The German strings, held in private constants, are the keys of two nested maps: the outer map is
 * keyed by language code and the inner map by German source text. `text` checks the label table
 * and then the color table, so a caller passes the German string it would otherwise show and gets
 * the localized string or null. Language codes must match exactly, including the region suffix on
 * pt and zh.
 */
package com.alnemex.android.i18n

/**
 * Both maps are built once, when the object is first accessed. Inner lookups compare string
 * content, so a caller must pass exactly the constant text, spelled as written here (for example
 * "Schwaerzen", not a variant with an umlaut).
 */
internal object AlneMexAttachmentEditorTranslations {
    /**
     * The five editor-label constants are the keys of `translations`. Each language entry there
     * maps all five of them. Changing a constant's text changes the key, so the caller must pass
     * the new text too.
     */
    private const val cropHint = "Der abgedunkelte Bereich wird beim Senden entfernt."
    private const val crop = "Zuschneiden"
    private const val draw = "Zeichnen"
    private const val highlight = "Hervorheben"
    private const val redact = "Schwaerzen"
    /**
     * The five color constants are the keys of `colorTranslations` only. They share no text with
     * the label constants, so checking the label table first never hides a color name.
     */
    private const val white = "Weiss"
    private const val black = "Schwarz"
    private const val yellow = "Gelb"
    private const val teal = "Tuerkis"
    private const val purple = "Violett"

    // Looks up the German source text for the language, checking editor labels first and
    // then color names; null when neither table has an entry.
    fun text(languageCode: String, source: String): String? =
        translations[languageCode]?.get(source) ?: colorTranslations[languageCode]?.get(source)

    /**
     * This table is consulted only after `translations` has no entry for the source text. For
     * example, `text("ja", "Gelb")` finds no "Gelb" among the Japanese labels, then returns "黄"
     * from here. It has the same eighteen language codes as `translations`, each with five colors.
     * There is no "de" entry in either table, so a German lookup yields null.
     */
    private val colorTranslations: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(white to "Blanco", black to "Negro", yellow to "Amarillo", teal to "Turquesa", purple to "Violeta"),
        "fr" to mapOf(white to "Blanc", black to "Noir", yellow to "Jaune", teal to "Turquoise", purple to "Violet"),
        "pt-PT" to mapOf(white to "Branco", black to "Preto", yellow to "Amarelo", teal to "Turquesa", purple to "Violeta"),
        "pt-BR" to mapOf(white to "Branco", black to "Preto", yellow to "Amarelo", teal to "Turquesa", purple to "Violeta"),
        "zh-CN" to mapOf(white to "白色", black to "黑色", yellow to "黄色", teal to "青绿色", purple to "紫色"),
        "zh-TW" to mapOf(white to "白色", black to "黑色", yellow to "黃色", teal to "青綠色", purple to "紫色"),
        "ja" to mapOf(white to "白", black to "黒", yellow to "黄", teal to "ターコイズ", purple to "紫"),
        "ko" to mapOf(white to "흰색", black to "검은색", yellow to "노란색", teal to "청록색", purple to "보라색"),
        "ru" to mapOf(white to "Белый", black to "Чёрный", yellow to "Жёлтый", teal to "Бирюзовый", purple to "Фиолетовый"),
        "ar" to mapOf(white to "أبيض", black to "أسود", yellow to "أصفر", teal to "فيروزي", purple to "بنفسجي"),
        "hi" to mapOf(white to "सफ़ेद", black to "काला", yellow to "पीला", teal to "फ़िरोज़ी", purple to "बैंगनी"),
        "it" to mapOf(white to "Bianco", black to "Nero", yellow to "Giallo", teal to "Turchese", purple to "Viola"),
        "nl" to mapOf(white to "Wit", black to "Zwart", yellow to "Geel", teal to "Turkoois", purple to "Paars"),
        "pl" to mapOf(white to "Biały", black to "Czarny", yellow to "Żółty", teal to "Turkusowy", purple to "Fioletowy"),
        "tr" to mapOf(white to "Beyaz", black to "Siyah", yellow to "Sarı", teal to "Turkuaz", purple to "Mor"),
        "el" to mapOf(white to "Λευκό", black to "Μαύρο", yellow to "Κίτρινο", teal to "Τιρκουάζ", purple to "Μωβ"),
        "cs" to mapOf(white to "Bílá", black to "Černá", yellow to "Žlutá", teal to "Tyrkysová", purple to "Fialová"),
        "sk" to mapOf(white to "Biela", black to "Čierna", yellow to "Žltá", teal to "Tyrkysová", purple to "Fialová")
    )

    /**
     * This table is consulted first by `text`. For example, `text("fr", "Zuschneiden")` returns
     * "Recadrer". A code that is missing from the outer map, such as plain "pt" or "zh", returns
     * null here and also misses in `colorTranslations`, so the caller receives null. The pt-PT and
     * pt-BR entries hold identical strings. A language added here without a matching entry in
     * `colorTranslations` would get labels but null color names.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            cropHint to "El área oscurecida se eliminará al enviar.", crop to "Recortar",
            draw to "Dibujar", highlight to "Resaltar", redact to "Censurar"
        ),
        "fr" to mapOf(
            cropHint to "La zone assombrie sera supprimée lors de l’envoi.", crop to "Recadrer",
            draw to "Dessiner", highlight to "Surligner", redact to "Masquer"
        ),
        "pt-PT" to mapOf(
            cropHint to "A área escurecida será removida ao enviar.", crop to "Recortar",
            draw to "Desenhar", highlight to "Realçar", redact to "Ocultar"
        ),
        "pt-BR" to mapOf(
            cropHint to "A área escurecida será removida ao enviar.", crop to "Recortar",
            draw to "Desenhar", highlight to "Realçar", redact to "Ocultar"
        ),
        "zh-CN" to mapOf(
            cropHint to "发送时将移除变暗的区域。", crop to "裁剪", draw to "绘制",
            highlight to "高亮", redact to "涂黑"
        ),
        "zh-TW" to mapOf(
            cropHint to "傳送時將移除變暗的區域。", crop to "裁剪", draw to "繪製",
            highlight to "醒目提示", redact to "塗黑"
        ),
        "ja" to mapOf(
            cropHint to "暗く表示された領域は送信時に削除されます。", crop to "切り抜き", draw to "描画",
            highlight to "ハイライト", redact to "黒塗り"
        ),
        "ko" to mapOf(
            cropHint to "어둡게 표시된 영역은 전송할 때 제거됩니다.", crop to "자르기", draw to "그리기",
            highlight to "강조", redact to "가리기"
        ),
        "ru" to mapOf(
            cropHint to "Затемнённая область будет удалена при отправке.", crop to "Обрезать",
            draw to "Рисовать", highlight to "Выделить", redact to "Скрыть"
        ),
        "ar" to mapOf(
            cropHint to "ستتم إزالة المنطقة المعتمة عند الإرسال.", crop to "اقتصاص",
            draw to "رسم", highlight to "تمييز", redact to "حجب"
        ),
        "hi" to mapOf(
            cropHint to "भेजते समय धुंधला किया गया क्षेत्र हटा दिया जाएगा।", crop to "काटें",
            draw to "आरेखित करें", highlight to "हाइलाइट करें", redact to "ढकें"
        ),
        "it" to mapOf(
            cropHint to "L’area oscurata verrà rimossa durante l’invio.", crop to "Ritaglia",
            draw to "Disegna", highlight to "Evidenzia", redact to "Oscura"
        ),
        "nl" to mapOf(
            cropHint to "Het verduisterde gebied wordt bij het verzenden verwijderd.", crop to "Bijsnijden",
            draw to "Tekenen", highlight to "Markeren", redact to "Zwartmaken"
        ),
        "pl" to mapOf(
            cropHint to "Przyciemniony obszar zostanie usunięty podczas wysyłania.", crop to "Przytnij",
            draw to "Rysuj", highlight to "Wyróżnij", redact to "Zaczernij"
        ),
        "tr" to mapOf(
            cropHint to "Karartılmış alan gönderilirken kaldırılacak.", crop to "Kırp",
            draw to "Çiz", highlight to "Vurgula", redact to "Karart"
        ),
        "el" to mapOf(
            cropHint to "Η σκιασμένη περιοχή θα αφαιρεθεί κατά την αποστολή.", crop to "Περικοπή",
            draw to "Σχεδίαση", highlight to "Επισήμανση", redact to "Απόκρυψη"
        ),
        "cs" to mapOf(
            cropHint to "Ztmavená oblast bude při odeslání odstraněna.", crop to "Oříznout",
            draw to "Kreslit", highlight to "Zvýraznit", redact to "Začernit"
        ),
        "sk" to mapOf(
            cropHint to "Stmavená oblasť sa pri odoslaní odstráni.", crop to "Orezať",
            draw to "Kresliť", highlight to "Zvýrazniť", redact to "Začierniť"
        )
    )
}
