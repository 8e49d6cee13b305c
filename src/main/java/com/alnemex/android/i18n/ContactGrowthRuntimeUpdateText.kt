/*
 * Picks the localized text for a prompt asking the user to update AlneMex through Google Play
 * before a personal invitation can be used. copy builds a language code in one of two ways. It
 * takes the code of the chosen app language, or a system language tag when that language has no
 * code. It then normalizes the code through AlneMexTextExtraTranslations, looks it up in a fixed
 * table and falls back to English. supportedLanguageCodes exposes the keys of that same table, so
 * the advertised codes and the codes copy can match are one set.
 */
package com.alnemex.android.i18n

import java.util.Locale

/**
 * The table is built once, when the object is first initialized, and is never modified afterwards.
 * Both public members read that same map, so supporting another language needs only a new entry in
 * copies and no change to copy or supportedLanguageCodes.
 */
object ContactGrowthRuntimeUpdateText {
    /**
     * This is a getter rather than a stored value. copies is declared further down, and object
     * properties initialize in declaration order, so storing copies.keys here would read copies
     * before it is set and fail. The set keeps the map's insertion order and holds 20 codes. These
     * include the region-qualified "pt-BR", "pt-PT", "zh-CN" and "zh-TW" but not bare "pt" or
     * "zh".
     */
    val supportedLanguageCodes: Set<String> get() = copies.keys

    /**
     * Resolution runs in three steps. First, language.code is used when non-null, otherwise
     * systemLanguageTag, whose default is read from Locale.getDefault() at each call, so a locale
     * change shows up on the next call and a caller can pass a tag explicitly. Second, the result
     * goes through AlneMexTextExtraTranslations.normalizeCode, and only an exact key match
     * afterwards counts: a normalized "pt-BR" selects Brazilian Portuguese, while "sv" or a bare
     * "zh" gets English. Third, getValue("en") cannot throw while "en" is in copies; removing it
     * would turn every miss into an exception.
     */
    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag(),
    ): ContactGrowthRuntimeUpdateCopy =
        copies[AlneMexTextExtraTranslations.normalizeCode(language.code ?: systemLanguageTag)] ?: copies.getValue("en")

    /**
     * Most keys are bare language codes, but Portuguese and Chinese exist only as region-qualified
     * keys ("pt-BR", "pt-PT", "zh-CN", "zh-TW"). A lookup that yields a bare "pt" or "zh"
     * therefore falls back to English. With `mapOf`, a repeated key silently replaces the earlier
     * entry. Each entry must fill all four fields. "Google Play" and "AlneMex" stay untranslated in
     * every language.
     */
    private val copies: Map<String, ContactGrowthRuntimeUpdateCopy> =
        mapOf(
            "ar" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "تحديث AlneMex",
                    body = "تتطلب هذه الدعوة الشخصية إصدارًا أحدث من AlneMex. حدّث AlneMex عبر Google Play ثم حاول مرة أخرى.",
                    update = "التحديث في Google Play",
                    later = "لاحقًا",
                ),
            "cs" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aktualizovat AlneMex",
                    body = "Tato osobní pozvánka vyžaduje novější verzi AlneMex. Aktualizujte AlneMex přes Google Play a zkuste to znovu.",
                    update = "Aktualizovat na Google Play",
                    later = "Později",
                ),
            "de" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex aktualisieren",
                    body = "Diese persönliche Einladung benötigt eine neuere AlneMex-Version. Aktualisiere AlneMex über Google Play und versuche es erneut.",
                    update = "In Google Play aktualisieren",
                    later = "Später",
                ),
            "el" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Ενημέρωση του AlneMex",
                    body = "Αυτή η προσωπική πρόσκληση απαιτεί νεότερη έκδοση του AlneMex. Ενημερώστε το AlneMex μέσω του Google Play και δοκιμάστε ξανά.",
                    update = "Ενημέρωση στο Google Play",
                    later = "Αργότερα",
                ),
            "en" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Update AlneMex",
                    body = "This personal invitation requires a newer version of AlneMex. Update AlneMex through Google Play and try again.",
                    update = "Update in Google Play",
                    later = "Later",
                ),
            "es" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Actualizar AlneMex",
                    body = "Esta invitación personal requiere una versión más reciente de AlneMex. Actualiza AlneMex desde Google Play y vuelve a intentarlo.",
                    update = "Actualizar en Google Play",
                    later = "Más tarde",
                ),
            "fr" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Mettre AlneMex à jour",
                    body = "Cette invitation personnelle nécessite une version plus récente de AlneMex. Mettez AlneMex à jour via Google Play, puis réessayez.",
                    update = "Mettre à jour dans Google Play",
                    later = "Plus tard",
                ),
            "hi" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex अपडेट करें",
                    body = "इस व्यक्तिगत आमंत्रण के लिए AlneMex का नया संस्करण चाहिए। Google Play से AlneMex अपडेट करें और फिर कोशिश करें।",
                    update = "Google Play में अपडेट करें",
                    later = "बाद में",
                ),
            "it" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aggiorna AlneMex",
                    body = "Questo invito personale richiede una versione più recente di AlneMex. Aggiorna AlneMex tramite Google Play e riprova.",
                    update = "Aggiorna in Google Play",
                    later = "Più tardi",
                ),
            "ja" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex を更新",
                    body = "この個人招待には新しいバージョンの AlneMex が必要です。Google Play で AlneMex を更新して、もう一度お試しください。",
                    update = "Google Play で更新",
                    later = "後で",
                ),
            "ko" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex 업데이트",
                    body = "이 개인 초대를 사용하려면 최신 버전의 KBeam이 필요합니다. Google Play에서 KBeam을 업데이트한 후 다시 시도하세요.",
                    update = "Google Play에서 업데이트",
                    later = "나중에",
                ),
            "nl" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex bijwerken",
                    body = "Voor deze persoonlijke uitnodiging is een nieuwere versie van AlneMex nodig. Werk AlneMex bij via Google Play en probeer het opnieuw.",
                    update = "Bijwerken in Google Play",
                    later = "Later",
                ),
            "pl" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Zaktualizuj AlneMex",
                    body = "To osobiste zaproszenie wymaga nowszej wersji AlneMex. Zaktualizuj AlneMex w Google Play i spróbuj ponownie.",
                    update = "Zaktualizuj w Google Play",
                    later = "Później",
                ),
            "pt-BR" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Atualizar o AlneMex",
                    body = "Este convite pessoal requer uma versão mais recente do AlneMex. Atualize o AlneMex pelo Google Play e tente novamente.",
                    update = "Atualizar no Google Play",
                    later = "Mais tarde",
                ),
            "pt-PT" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Atualizar o AlneMex",
                    body = "Este convite pessoal requer uma versão mais recente do AlneMex. Atualize o AlneMex através do Google Play e tente novamente.",
                    update = "Atualizar no Google Play",
                    later = "Mais tarde",
                ),
            "ru" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Обновить AlneMex",
                    body = "Для этого личного приглашения требуется более новая версия AlneMex. Обновите AlneMex через Google Play и повторите попытку.",
                    update = "Обновить в Google Play",
                    later = "Позже",
                ),
            "sk" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aktualizovať AlneMex",
                    body = "Táto osobná pozvánka vyžaduje novšiu verziu AlneMex. Aktualizujte AlneMex cez Google Play a skúste to znova.",
                    update = "Aktualizovať v Google Play",
                    later = "Neskôr",
                ),
            "tr" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex'i güncelle",
                    body = "Bu kişisel davet için AlneMex'in daha yeni bir sürümü gerekiyor. AlneMex'i Google Play üzerinden güncelleyip tekrar deneyin.",
                    update = "Google Play'de güncelle",
                    later = "Daha sonra",
                ),
            "zh-CN" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "更新 AlneMex",
                    body = "此个人邀请需要更新版本的 AlneMex。请通过 Google Play 更新 AlneMex，然后重试。",
                    update = "在 Google Play 中更新",
                    later = "稍后",
                ),
            "zh-TW" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "更新 AlneMex",
                    body = "此個人邀請需要較新版本的 AlneMex。請透過 Google Play 更新 AlneMex，然後再試一次。",
                    update = "在 Google Play 中更新",
                    later = "稍後",
                ),
        )
}
