package com.alnemex.android.i18n

import java.util.Locale

/**
 * Localized title, body and button labels for the prompt that asks the user to update from Google
 * Play before a personal invitation can be used.
 */
object ContactGrowthRuntimeUpdateText {
    /**
     * This must stay a getter. A stored value declared above `copies` would be initialized first
     * and would read `copies` before it is set.
     */
    val supportedLanguageCodes: Set<String> get() = copies.keys

    /**
     * An app language with a null code follows the system locale. Because the default is evaluated
     * on each call, a locale change is picked up on the next call. The normalized code must match
     * a map key exactly. Anything unmatched gets the English copy.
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
                    primaryActionLabel = "التحديث في Google Play",
                    dismissActionLabel = "لاحقًا",
                ),
            "cs" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aktualizovat AlneMex",
                    body = "Tato osobní pozvánka vyžaduje novější verzi AlneMex. Aktualizujte AlneMex přes Google Play a zkuste to znovu.",
                    primaryActionLabel = "Aktualizovat na Google Play",
                    dismissActionLabel = "Později",
                ),
            "de" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex aktualisieren",
                    body = "Diese persönliche Einladung benötigt eine neuere AlneMex-Version. Aktualisiere AlneMex über Google Play und versuche es erneut.",
                    primaryActionLabel = "In Google Play aktualisieren",
                    dismissActionLabel = "Später",
                ),
            "el" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Ενημέρωση του AlneMex",
                    body = "Αυτή η προσωπική πρόσκληση απαιτεί νεότερη έκδοση του AlneMex. Ενημερώστε το AlneMex μέσω του Google Play και δοκιμάστε ξανά.",
                    primaryActionLabel = "Ενημέρωση στο Google Play",
                    dismissActionLabel = "Αργότερα",
                ),
            "en" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Update AlneMex",
                    body = "This personal invitation requires a newer version of AlneMex. Update AlneMex through Google Play and try again.",
                    primaryActionLabel = "Update in Google Play",
                    dismissActionLabel = "Later",
                ),
            "es" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Actualizar AlneMex",
                    body = "Esta invitación personal requiere una versión más reciente de AlneMex. Actualiza AlneMex desde Google Play y vuelve a intentarlo.",
                    primaryActionLabel = "Actualizar en Google Play",
                    dismissActionLabel = "Más tarde",
                ),
            "fr" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Mettre AlneMex à jour",
                    body = "Cette invitation personnelle nécessite une version plus récente de AlneMex. Mettez AlneMex à jour via Google Play, puis réessayez.",
                    primaryActionLabel = "Mettre à jour dans Google Play",
                    dismissActionLabel = "Plus tard",
                ),
            "hi" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex अपडेट करें",
                    body = "इस व्यक्तिगत आमंत्रण के लिए AlneMex का नया संस्करण चाहिए। Google Play से AlneMex अपडेट करें और फिर कोशिश करें।",
                    primaryActionLabel = "Google Play में अपडेट करें",
                    dismissActionLabel = "बाद में",
                ),
            "it" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aggiorna AlneMex",
                    body = "Questo invito personale richiede una versione più recente di AlneMex. Aggiorna AlneMex tramite Google Play e riprova.",
                    primaryActionLabel = "Aggiorna in Google Play",
                    dismissActionLabel = "Più tardi",
                ),
            "ja" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex を更新",
                    body = "この個人招待には新しいバージョンの AlneMex が必要です。Google Play で AlneMex を更新して、もう一度お試しください。",
                    primaryActionLabel = "Google Play で更新",
                    dismissActionLabel = "後で",
                ),
            "ko" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex 업데이트",
                    body = "이 개인 초대를 사용하려면 최신 버전의 KBeam이 필요합니다. Google Play에서 KBeam을 업데이트한 후 다시 시도하세요.",
                    primaryActionLabel = "Google Play에서 업데이트",
                    dismissActionLabel = "나중에",
                ),
            "nl" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex bijwerken",
                    body = "Voor deze persoonlijke uitnodiging is een nieuwere versie van AlneMex nodig. Werk AlneMex bij via Google Play en probeer het opnieuw.",
                    primaryActionLabel = "Bijwerken in Google Play",
                    dismissActionLabel = "Later",
                ),
            "pl" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Zaktualizuj AlneMex",
                    body = "To osobiste zaproszenie wymaga nowszej wersji AlneMex. Zaktualizuj AlneMex w Google Play i spróbuj ponownie.",
                    primaryActionLabel = "Zaktualizuj w Google Play",
                    dismissActionLabel = "Później",
                ),
            "pt-BR" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Atualizar o AlneMex",
                    body = "Este convite pessoal requer uma versão mais recente do AlneMex. Atualize o AlneMex pelo Google Play e tente novamente.",
                    primaryActionLabel = "Atualizar no Google Play",
                    dismissActionLabel = "Mais tarde",
                ),
            "pt-PT" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Atualizar o AlneMex",
                    body = "Este convite pessoal requer uma versão mais recente do AlneMex. Atualize o AlneMex através do Google Play e tente novamente.",
                    primaryActionLabel = "Atualizar no Google Play",
                    dismissActionLabel = "Mais tarde",
                ),
            "ru" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Обновить AlneMex",
                    body = "Для этого личного приглашения требуется более новая версия AlneMex. Обновите AlneMex через Google Play и повторите попытку.",
                    primaryActionLabel = "Обновить в Google Play",
                    dismissActionLabel = "Позже",
                ),
            "sk" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "Aktualizovať AlneMex",
                    body = "Táto osobná pozvánka vyžaduje novšiu verziu AlneMex. Aktualizujte AlneMex cez Google Play a skúste to znova.",
                    primaryActionLabel = "Aktualizovať v Google Play",
                    dismissActionLabel = "Neskôr",
                ),
            "tr" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "AlneMex'i güncelle",
                    body = "Bu kişisel davet için AlneMex'in daha yeni bir sürümü gerekiyor. AlneMex'i Google Play üzerinden güncelleyip tekrar deneyin.",
                    primaryActionLabel = "Google Play'de güncelle",
                    dismissActionLabel = "Daha sonra",
                ),
            "zh-CN" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "更新 AlneMex",
                    body = "此个人邀请需要更新版本的 AlneMex。请通过 Google Play 更新 AlneMex，然后重试。",
                    primaryActionLabel = "在 Google Play 中更新",
                    dismissActionLabel = "稍后",
                ),
            "zh-TW" to
                ContactGrowthRuntimeUpdateCopy(
                    title = "更新 AlneMex",
                    body = "此個人邀請需要較新版本的 AlneMex。請透過 Google Play 更新 AlneMex，然後再試一次。",
                    primaryActionLabel = "在 Google Play 中更新",
                    dismissActionLabel = "稍後",
                ),
        )
}
