/*
 * Serves the two strings of the attachment-intake prompt in twenty app languages from a fixed
 * in-memory table, keyed first by language code and then by German source text. Callers pass a
 * code and one of the source strings to text, which does two map lookups and yields null when
 * either key is absent. The two public sets mirror the table's outer and inner keys, but they are
 * separate literals, so adding a language or a string means editing the set and every nested map
 * together. Nothing is mutated after the object initialises.
 */
package com.alnemex.android.i18n

/**
 * App-language strings for adding photos and videos from the device to the composer.
 */
internal object AlneMexAttachmentIntakeTranslations {

    /**
     * Holds the same twenty codes that are the outer keys of translations, but the match is kept
     * by hand rather than derived from the map. Because text does no normalisation of the code, a
     * caller must pass one of these spellings exactly, case included, such as pt-BR rather than
     * pt_BR.
     */
    val supportedLanguageCodes = setOf(
        "de",
        "en",
        "es",
        "fr",
        "pt-PT",
        "pt-BR",
        "zh-CN",
        "zh-TW",
        "ja",
        "ko",
        "ru",
        "ar",
        "hi",
        "it",
        "nl",
        "pl",
        "tr",
        "el",
        "cs",
        "sk",
    )

    /**
     * These are the lookup keys, written in German with ASCII spellings such as Geraet and
     * hinzufuegen. Callers must pass them exactly, while the de entry supplies the umlaut forms
     * for display.
     */
    val sourceTexts = setOf(
        "Zum Composer",
        "Fotos und Videos vom Geraet zum Composer hinzufuegen.",
    )

    /**
     * Maps a language code to a map from source text to translated text, and each of the twenty
     * inner maps carries both source strings. The de map is present rather than omitted, mapping
     * each source to itself or to its umlaut spelling, so German resolves through the same path as
     * every other language.
     */
    private val translations = mapOf(
        "de" to mapOf(
            "Zum Composer" to "Zum Composer",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Fotos und Videos vom Gerät zum Composer hinzufügen.",
        ),
        "en" to mapOf(
            "Zum Composer" to "Add to composer",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Add photos and videos from your device to the composer.",
        ),
        "es" to mapOf(
            "Zum Composer" to "Añadir al editor",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Añade fotos y vídeos de tu dispositivo al editor.",
        ),
        "fr" to mapOf(
            "Zum Composer" to "Ajouter à la rédaction",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Ajoutez des photos et vidéos de votre appareil à la rédaction.",
        ),
        "pt-PT" to mapOf(
            "Zum Composer" to "Adicionar ao compositor",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Adicione fotografias e vídeos do dispositivo ao compositor.",
        ),
        "pt-BR" to mapOf(
            "Zum Composer" to "Adicionar ao compositor",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Adicione fotos e vídeos do dispositivo ao compositor.",
        ),
        "zh-CN" to mapOf(
            "Zum Composer" to "添加到编辑区",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "将设备中的照片和视频添加到编辑区。",
        ),
        "zh-TW" to mapOf(
            "Zum Composer" to "加入編輯區",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "將裝置中的照片和影片加入編輯區。",
        ),
        "ja" to mapOf(
            "Zum Composer" to "作成欄に追加",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "端末の写真や動画を作成欄に追加します。",
        ),
        "ko" to mapOf(
            "Zum Composer" to "작성란에 추가",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "기기의 사진과 동영상을 작성란에 추가하세요.",
        ),
        "ru" to mapOf(
            "Zum Composer" to "Добавить в редактор",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Добавьте фото и видео с устройства в редактор сообщения.",
        ),
        "ar" to mapOf(
            "Zum Composer" to "إضافة إلى المحرر",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "أضف الصور ومقاطع الفيديو من جهازك إلى محرر الرسالة.",
        ),
        "hi" to mapOf(
            "Zum Composer" to "कंपोज़र में जोड़ें",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "अपने डिवाइस की फ़ोटो और वीडियो कंपोज़र में जोड़ें।",
        ),
        "it" to mapOf(
            "Zum Composer" to "Aggiungi al composer",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Aggiungi foto e video dal dispositivo al composer.",
        ),
        "nl" to mapOf(
            "Zum Composer" to "Aan composer toevoegen",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Voeg foto's en video's van je apparaat toe aan de composer.",
        ),
        "pl" to mapOf(
            "Zum Composer" to "Dodaj do edytora",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Dodaj zdjęcia i filmy z urządzenia do edytora wiadomości.",
        ),
        "tr" to mapOf(
            "Zum Composer" to "Oluşturucuya ekle",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Cihazınızdaki fotoğraf ve videoları oluşturucuya ekleyin.",
        ),
        "el" to mapOf(
            "Zum Composer" to "Προσθήκη στη σύνταξη",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Προσθέστε φωτογραφίες και βίντεο από τη συσκευή στη σύνταξη.",
        ),
        "cs" to mapOf(
            "Zum Composer" to "Přidat do editoru",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Přidejte fotky a videa ze zařízení do editoru zprávy.",
        ),
        "sk" to mapOf(
            "Zum Composer" to "Pridať do editora",
            "Fotos und Videos vom Geraet zum Composer hinzufuegen." to
                "Pridajte fotky a videá zo zariadenia do editora správy.",
        ),
    )

    /**
     * Chains two lookups with a safe call. For example, text("en", "Zum Composer") gives "Add to
     * composer", while text("en-US", "Zum Composer") or an unknown source gives null, which leaves
     * any fallback to the caller.
     */
    fun text(languageCode: String, source: String): String? =
        translations[languageCode]?.get(source)
}
