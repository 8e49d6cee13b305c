/*
 * Looks up the display strings for a profile-picture-as-wallpaper setting, keyed by a language
 * code and by the German source text itself. A nested map holds one inner map per language, from
 * source text to translated string. text reads both levels, english fixes the language to "en",
 * and hasCompleteCoverage compares the nested map against the two declared sets. Those sets list
 * what must exist: every code in supportedLanguageCodes and every text in sourceTexts should
 * appear in the map with a non-blank value. All values are read-only and built once when the
 * object is first used, so callers need no setup or call order.
 */
package com.alnemex.android.i18n

/**
 * As a singleton object, its properties initialize top to bottom on first access, and every caller
 * shares the same maps.
 */
object AlneMexProfileAvatarWallpaperTranslations {
    /**
     * Codes are matched as exact, case-sensitive strings, and the set mixes bare language codes
     * with region-qualified ones. So "pt", "zh" or "pt_BR" have no entry, and a caller must map a
     * locale to exactly these forms. Lookups never consult this set. Only hasCompleteCoverage
     * compares it with the map's keys.
     */
    internal val supportedLanguageCodes: Set<String> = setOf(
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
        "sk"
    )

    /**
     * These German strings are the lookup keys for every language. Changing one here means copying
     * the new spelling character for character into each inner map below. Otherwise text returns
     * null for it in those languages and hasCompleteCoverage fails. Only the "de" entry follows
     * the change on its own.
     */
    internal val sourceTexts: Set<String> = setOf(
        "Profilbild als Hintergrund",
        "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund.",
        "Groesse",
        "Helligkeit",
        "Auf Standardwerte zuruecksetzen"
    )

    /**
     * Returns null in two cases: the language code is not a key, or the source text is not a key
     * for that language. There is no fallback to English or German. For example, text("fr",
     * "Groesse") gives "Taille", but text("pt", "Groesse") gives null because only "pt-PT" and
     * "pt-BR" exist. text("en", "Size") is also null, since keys are the German texts.
     */
    fun text(languageCode: String, source: String): String? =
        translations[languageCode]?.get(source)

    /**
     * Same null rules as text with the language fixed, so english("Helligkeit") gives "Brightness"
     * and english("Brightness") gives null.
     */
    fun english(source: String): String? = text("en", source)

    /**
     * True only when all three hold: the map's language codes equal supportedLanguageCodes
     * exactly, so a missing or extra code fails; each inner map's keys equal sourceTexts exactly;
     * and no value is empty or whitespace-only. Set equality ignores order. For example, adding a
     * sixth source text without adding it to "en" leaves five keys there against six expected, so
     * the result is false. "de" still passes because it is derived from sourceTexts.
     */
    internal fun hasCompleteCoverage(): Boolean =
        translations.keys == supportedLanguageCodes &&
            translations.values.all { values ->
                values.keys == sourceTexts && values.values.all(String::isNotBlank)
            }

    /**
     * This must stay below sourceTexts. The "de" entry reads sourceTexts while the object is being
     * built, and declared above it that read would see an uninitialized null and fail during
     * initialization. Within one inner map, mapOf keeps the last of any repeated key, so a
     * duplicated source line would silently replace the earlier translation.
     */
    private val translations: Map<String, Map<String, String>> =
        mapOf(
            // The German source texts are their own translation.
            "de" to sourceTexts.associateWith { key -> key },
            "en" to mapOf(
                "Profilbild als Hintergrund" to "Profile picture as wallpaper",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Shows your chat partner's profile picture or emoji as a large circle in the background.",
                "Groesse" to "Size",
                "Helligkeit" to "Brightness",
                "Auf Standardwerte zuruecksetzen" to "Reset to defaults"
            ),
            "es" to mapOf(
                "Profilbild als Hintergrund" to "Imagen de perfil como fondo",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Muestra la imagen de perfil o el emoji de tu contacto como un círculo grande en el fondo.",
                "Groesse" to "Tamaño",
                "Helligkeit" to "Brillo",
                "Auf Standardwerte zuruecksetzen" to "Restablecer valores predeterminados"
            ),
            "fr" to mapOf(
                "Profilbild als Hintergrund" to "Photo de profil en arrière-plan",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Affiche la photo de profil ou l’emoji de votre contact dans un grand cercle en arrière-plan.",
                "Groesse" to "Taille",
                "Helligkeit" to "Luminosité",
                "Auf Standardwerte zuruecksetzen" to "Rétablir les valeurs par défaut"
            ),
            "pt-PT" to mapOf(
                "Profilbild als Hintergrund" to "Imagem de perfil como fundo",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Mostra a imagem de perfil ou o emoji do seu contacto num círculo grande no fundo.",
                "Groesse" to "Tamanho",
                "Helligkeit" to "Brilho",
                "Auf Standardwerte zuruecksetzen" to "Repor valores predefinidos"
            ),
            "pt-BR" to mapOf(
                "Profilbild als Hintergrund" to "Foto do perfil como plano de fundo",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Mostra a foto do perfil ou o emoji do seu contato em um círculo grande no plano de fundo.",
                "Groesse" to "Tamanho",
                "Helligkeit" to "Brilho",
                "Auf Standardwerte zuruecksetzen" to "Redefinir valores padrão"
            ),
            "zh-CN" to mapOf(
                "Profilbild als Hintergrund" to "将头像设为背景",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "将聊天对象的头像或表情符号以大圆形显示在背景中。",
                "Groesse" to "大小",
                "Helligkeit" to "亮度",
                "Auf Standardwerte zuruecksetzen" to "恢复默认值"
            ),
            "zh-TW" to mapOf(
                "Profilbild als Hintergrund" to "將大頭照設為背景",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "將聊天對象的大頭照或表情符號以大圓形顯示在背景中。",
                "Groesse" to "大小",
                "Helligkeit" to "亮度",
                "Auf Standardwerte zuruecksetzen" to "重設為預設值"
            ),
            "ja" to mapOf(
                "Profilbild als Hintergrund" to "プロフィール画像を背景にする",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "チャット相手のプロフィール画像または絵文字を大きな円で背景に表示します。",
                "Groesse" to "サイズ",
                "Helligkeit" to "明るさ",
                "Auf Standardwerte zuruecksetzen" to "デフォルトに戻す"
            ),
            "ko" to mapOf(
                "Profilbild als Hintergrund" to "프로필 사진을 배경으로",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "채팅 상대의 프로필 사진이나 이모지를 큰 원으로 배경에 표시합니다.",
                "Groesse" to "크기",
                "Helligkeit" to "밝기",
                "Auf Standardwerte zuruecksetzen" to "기본값으로 재설정"
            ),
            "ru" to mapOf(
                "Profilbild als Hintergrund" to "Фото профиля как фон",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Показывает фото профиля или эмодзи собеседника большим кругом на фоне.",
                "Groesse" to "Размер",
                "Helligkeit" to "Яркость",
                "Auf Standardwerte zuruecksetzen" to "Сбросить настройки"
            ),
            "ar" to mapOf(
                "Profilbild als Hintergrund" to "صورة الملف الشخصي كخلفية",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "يعرض صورة الملف الشخصي أو الرمز التعبيري لجهة الاتصال داخل دائرة كبيرة في الخلفية.",
                "Groesse" to "الحجم",
                "Helligkeit" to "السطوع",
                "Auf Standardwerte zuruecksetzen" to "إعادة ضبط القيم الافتراضية"
            ),
            "hi" to mapOf(
                "Profilbild als Hintergrund" to "प्रोफ़ाइल चित्र को पृष्ठभूमि बनाएं",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "आपके चैट संपर्क के प्रोफ़ाइल चित्र या इमोजी को पृष्ठभूमि में बड़े वृत्त के रूप में दिखाता है।",
                "Groesse" to "आकार",
                "Helligkeit" to "चमक",
                "Auf Standardwerte zuruecksetzen" to "डिफ़ॉल्ट मान रीसेट करें"
            ),
            "it" to mapOf(
                "Profilbild als Hintergrund" to "Immagine del profilo come sfondo",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Mostra l’immagine del profilo o l’emoji del contatto in un grande cerchio sullo sfondo.",
                "Groesse" to "Dimensione",
                "Helligkeit" to "Luminosità",
                "Auf Standardwerte zuruecksetzen" to "Ripristina valori predefiniti"
            ),
            "nl" to mapOf(
                "Profilbild als Hintergrund" to "Profielfoto als achtergrond",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Toont de profielfoto of emoji van je chatcontact in een grote cirkel op de achtergrond.",
                "Groesse" to "Grootte",
                "Helligkeit" to "Helderheid",
                "Auf Standardwerte zuruecksetzen" to "Standaardwaarden herstellen"
            ),
            "pl" to mapOf(
                "Profilbild als Hintergrund" to "Zdjęcie profilowe jako tło",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Wyświetla zdjęcie profilowe lub emoji rozmówcy w dużym okręgu w tle.",
                "Groesse" to "Rozmiar",
                "Helligkeit" to "Jasność",
                "Auf Standardwerte zuruecksetzen" to "Przywróć wartości domyślne"
            ),
            "tr" to mapOf(
                "Profilbild als Hintergrund" to "Arka plan olarak profil resmi",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Sohbet kişinizin profil resmini veya emojisini arka planda büyük bir daire içinde gösterir.",
                "Groesse" to "Boyut",
                "Helligkeit" to "Parlaklık",
                "Auf Standardwerte zuruecksetzen" to "Varsayılan değerlere sıfırla"
            ),
            "el" to mapOf(
                "Profilbild als Hintergrund" to "Εικόνα προφίλ ως φόντο",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Εμφανίζει την εικόνα προφίλ ή το emoji της επαφής σε μεγάλο κύκλο στο φόντο.",
                "Groesse" to "Μέγεθος",
                "Helligkeit" to "Φωτεινότητα",
                "Auf Standardwerte zuruecksetzen" to "Επαναφορά προεπιλογών"
            ),
            "cs" to mapOf(
                "Profilbild als Hintergrund" to "Profilový obrázek jako pozadí",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Zobrazí profilový obrázek nebo emoji kontaktu ve velkém kruhu na pozadí.",
                "Groesse" to "Velikost",
                "Helligkeit" to "Jas",
                "Auf Standardwerte zuruecksetzen" to "Obnovit výchozí hodnoty"
            ),
            "sk" to mapOf(
                "Profilbild als Hintergrund" to "Profilový obrázok ako pozadie",
                "Verwendet das Profilbild oder Emoji deines Chatpartners als grossen Kreis im Hintergrund." to "Zobrazí profilový obrázok alebo emoji kontaktu vo veľkom kruhu na pozadí.",
                "Groesse" to "Veľkosť",
                "Helligkeit" to "Jas",
                "Auf Standardwerte zuruecksetzen" to "Obnoviť predvolené hodnoty"
            )
        )
}
