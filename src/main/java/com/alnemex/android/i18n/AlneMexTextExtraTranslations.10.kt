package com.alnemex.android.i18n

import java.util.Locale

/**
 * Every lookup here is read-only. The tables are immutable maps built when the object is first
 * used.
 */
object AlneMexTextExtraTranslations {

    // Tries each translation source in turn and returns the first match.
    fun text(languageCode: String, source: String): String? {
        // Normalizing once gives every table the same mixed-case key it is built on. For example,
        // "zh_tw" becomes "zh-TW" and "PT-br" becomes "pt-BR".
        val code = normalizeCode(languageCode)
        // The first non-null result wins, so when a source string appears in several tables, the
        // earlier table in this chain decides the text. The maps local to this object are checked
        // last. Missing languages yield null through the safe call instead of failing. If no table
        // has the string, the result is null rather than the source or English text.
        return AlneMexSettingsInformationArchitectureTranslations.text(code, source)
            ?: AlneMexSupportGroupTranslations.text(code, source)
            ?: AlneMexProfileAvatarWallpaperTranslations.text(code, source)
            ?: AlneMexContactRequestDiscoveryTranslations.text(code, source)
            ?: AlneMexBackupDeletionTranslations.text(code, source)
            ?: AlneMexGiftCopyTranslations.text(code, source)
            ?: ContactRequestKasBalanceTranslations.text(code, source)
            ?: ChatPaymentTranslations.text(code, source)
            ?: AlneMexSafeSendTranslations.text(code, source)
            ?: AlneMexPaymentExportTranslations.text(code, source)
            ?: AlneMexProtectedFundsTranslations.text(code, source)
            ?: AlneMexTextWalletV2Translations.text(code, source)
            ?: AlneMexWalletV2ExperimentalTranslations.text(code, source)
            ?: AlneMexWalletKnsProductTranslations.text(code, source)
            ?: AlneMexKnsV2Translations.text(code, source)
            ?: AlneMexComposerHandshakeTranslations.text(code, source)
            ?: AlneMexPongTranslations.text(code, source)
            ?: ProfileHeroQuickActionTranslations.text(code, source)
            ?: AlneMexAttachmentEditorTranslations.text(code, source)
            ?: AlneMexAttachmentIntakeTranslations.text(code, source)
            ?: translations[code]?.get(source)
            ?: groupEventTranslations[code]?.get(source)
            ?: backupStatusTranslations[code]?.get(source)
            ?: pulseV2Translations[code]?.get(source)
            ?: commonTranslations[code]?.get(source)
            ?: groupRejoinTranslations[code]?.get(source)
            ?: groupJoinLinkTranslations[code]?.get(source)
            ?: contactInviteTranslations[code]?.get(source)
            ?: contactInviteLinkTranslations[code]?.get(source)
            ?: mediaSaveTranslations[code]?.get(source)
            ?: walletLogoutTranslations[code]?.get(source)
    }

    // Maps a locale tag to one of the supported language codes, falling back to English.
    fun normalizeCode(raw: String): String {
        // Underscores become hyphens so that both "pt_BR" and "pt-BR" forms match. Lowercasing
        // with Locale.US keeps case folding the same on every device locale, including Turkish.
        val value = raw.replace("_", "-").lowercase(Locale.US)
        // Matching is by prefix, so any tag beginning with these letters maps to that language,
        // three-letter codes included ("arn" gives "ar"). Empty or unknown input falls to "en".
        return when {
            value.startsWith("de") -> "de"
            value.startsWith("en") -> "en"
            value.startsWith("es") -> "es"
            value.startsWith("fr") -> "fr"
            // This must stay ahead of the general "pt" check. Only "pt-br" itself or a tag
            // continuing with "pt-br-" maps here, so "pt-BR" and "pt_BR" give "pt-BR", while "pt",
            // "pt-PT" and "pt-AO" give "pt-PT".
            value == "pt-br" || value.startsWith("pt-br-") -> "pt-BR"
            value.startsWith("pt") -> "pt-PT"
            // These Traditional Chinese markers must be checked before the plain "zh" branch, or
            // they would fall through to "zh-CN". For example, "zh-Hant-CN" gives "zh-TW", but
            // "zh-Hans-TW" gives "zh-CN" because only the second segment is tested.
            value.startsWith("zh-hant") || value.startsWith("zh-tw") || value.startsWith("zh-hk") || value.startsWith("zh-mo") -> "zh-TW"
            value.startsWith("zh") -> "zh-CN"
            value.startsWith("ja") -> "ja"
            value.startsWith("ko") -> "ko"
            value.startsWith("ru") -> "ru"
            value.startsWith("ar") -> "ar"
            value.startsWith("hi") -> "hi"
            value.startsWith("it") -> "it"
            value.startsWith("nl") -> "nl"
            value.startsWith("pl") -> "pl"
            value.startsWith("tr") -> "tr"
            value.startsWith("el") -> "el"
            value.startsWith("cs") -> "cs"
            value.startsWith("sk") -> "sk"
            else -> "en"
        }
    }

    // Wallet-logout texts, keyed by language code and then by the German source text.
    private val walletLogoutTranslations: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "Anmelden" to "Iniciar sesion",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "No se pudo iniciar sesion con la wallet guardada.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "No se pudo eliminar la wallet guardada."
        ),
        "fr" to mapOf(
            "Anmelden" to "Se connecter",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Impossible de se connecter au portefeuille enregistre.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Impossible de supprimer le portefeuille enregistre."
        ),
        "pt-PT" to mapOf(
            "Anmelden" to "Iniciar sessao",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Nao foi possivel iniciar sessao com a carteira guardada.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Nao foi possivel remover a carteira guardada."
        ),
        "pt-BR" to mapOf(
            "Anmelden" to "Entrar",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Nao foi possivel entrar com a carteira salva.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Nao foi possivel remover a carteira salva."
        ),
        "zh-CN" to mapOf(
            "Anmelden" to "登录",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "无法登录已保存的钱包。",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "无法移除已保存的钱包。"
        ),
        "zh-TW" to mapOf(
            "Anmelden" to "登入",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "無法登入已儲存的錢包。",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "無法移除已儲存的錢包。"
        ),
        "ja" to mapOf(
            "Anmelden" to "ログイン",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "保存されたウォレットにログインできませんでした。",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "保存されたウォレットを削除できませんでした。"
        ),
        "ko" to mapOf(
            "Anmelden" to "로그인",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "저장된 지갑으로 로그인할 수 없습니다.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "저장된 지갑을 제거할 수 없습니다."
        ),
        "ru" to mapOf(
            "Anmelden" to "Войти",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Не удалось войти в сохраненный кошелек.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Не удалось удалить сохраненный кошелек."
        ),
        "ar" to mapOf(
            "Anmelden" to "تسجيل الدخول",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "تعذر تسجيل الدخول إلى المحفظة المحفوظة.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "تعذر إزالة المحفظة المحفوظة."
        ),
        "hi" to mapOf(
            "Anmelden" to "लॉग इन करें",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "सहेजे गए वॉलेट में लॉग इन नहीं किया जा सका.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "सहेजा गया वॉलेट हटाया नहीं जा सका."
        ),
        "it" to mapOf(
            "Anmelden" to "Accedi",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Non e stato possibile accedere al wallet salvato.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Non e stato possibile rimuovere il wallet salvato."
        ),
        "nl" to mapOf(
            "Anmelden" to "Inloggen",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Aanmelden bij de opgeslagen wallet is mislukt.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "De opgeslagen wallet kon niet worden verwijderd."
        ),
        "pl" to mapOf(
            "Anmelden" to "Zaloguj",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Nie mozna zalogowac sie do zapisanego portfela.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Nie mozna usunac zapisanego portfela."
        ),
        "tr" to mapOf(
            "Anmelden" to "Giris yap",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Kayitli cuzdana giris yapilamadi.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Kayitli cuzdan kaldirilamadi."
        ),
        "el" to mapOf(
            "Anmelden" to "Σύνδεση",
            "Gespeicherte Wallet konnte nicht angemeldet werden." to "Δεν ήταν δυνατή η σύνδεση στο αποθηκευμένο πορτοφόλι.",
            "Gespeicherte Wallet konnte nicht entfernt werden." to "Δεν ήταν δυνατή η αφαίρεση του αποθηκευμένου πορτοφολιού."
        )
    )
}
