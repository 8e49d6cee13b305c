/*
 * Translates one fixed hint, whose ASCII-spelled German source is kasBalanceHint, into twenty app
 * languages. text first checks that the caller passed exactly that source, and only then looks up
 * the language after running the code through AlneMexTextExtraTranslations.normalizeCode, so any
 * other source string yields null without a lookup. hasCompleteCoverage compares the table with
 * the AlneMexAppLanguage entries, so a language added there without a matching entry here can be
 * detected.
 */
package com.alnemex.android.i18n

/**
 * App-language translations of the hint that contact requests to discovered profiles
 * need a KAS balance for the network fee.
 */
object AlneMexContactRequestDiscoveryTranslations {
    /**
     * Serves both as the source string callers pass to text and as the equality gate inside it. If
     * its wording changes, a caller that holds a copy of the old wording instead of using this
     * constant gets null.
     */
    const val kasBalanceHint =
        "Fuer Kontaktanfragen an gefundene Profile ist KAS-Guthaben fuer die Netzwerkgebuehr erforderlich."

    /**
     * Uses a flat map from language code to the finished sentence, since only one source string
     * exists here. The de value restores the umlauts that the source omits.
     */
    private val translations = mapOf(
        "de" to "Für Kontaktanfragen an gefundene Profile ist KAS-Guthaben für die Netzwerkgebühr erforderlich.",
        "en" to "Sending a contact request to a profile you find requires a KAS balance for the network fee.",
        "es" to "Para enviar solicitudes de contacto a los perfiles que encuentres, necesitas saldo KAS para la comisión de red.",
        "fr" to "Pour envoyer une demande de contact à un profil trouvé, un solde KAS est nécessaire pour les frais de réseau.",
        "pt-PT" to "Para enviar pedidos de contacto a perfis encontrados, é necessário saldo KAS para a taxa de rede.",
        "pt-BR" to "Para enviar solicitações de contato a perfis encontrados, é necessário saldo KAS para a taxa de rede.",
        "zh-CN" to "向找到的个人资料发送联系人请求需要 KAS 余额来支付网络费用。",
        "zh-TW" to "向找到的個人檔案傳送聯絡人請求需要 KAS 餘額來支付網路費用。",
        "ja" to "見つけたプロフィールに連絡先リクエストを送るには、ネットワーク手数料用のKAS残高が必要です。",
        "ko" to "찾은 프로필에 연락처 요청을 보내려면 네트워크 수수료를 위한 KAS 잔액이 필요합니다.",
        "ru" to "Для отправки запроса контакта найденному профилю нужен баланс KAS для оплаты сетевой комиссии.",
        "ar" to "يتطلب إرسال طلب اتصال إلى ملف شخصي عثرت عليه رصيد KAS لتغطية رسوم الشبكة.",
        "hi" to "मिले हुए प्रोफ़ाइल को संपर्क अनुरोध भेजने के लिए नेटवर्क शुल्क हेतु KAS बैलेंस आवश्यक है।",
        "it" to "Per inviare una richiesta di contatto a un profilo trovato è necessario un saldo KAS per la commissione di rete.",
        "nl" to "Voor het verzenden van een contactverzoek naar een gevonden profiel is KAS-saldo nodig voor de netwerkkosten.",
        "pl" to "Do wysłania prośby o kontakt do znalezionego profilu potrzebne jest saldo KAS na opłatę sieciową.",
        "tr" to "Bulduğunuz bir profile kişi isteği göndermek için ağ ücreti amacıyla KAS bakiyesi gerekir.",
        "el" to "Για την αποστολή αιτήματος επαφής σε προφίλ που βρέθηκε απαιτείται υπόλοιπο KAS για το τέλος δικτύου.",
        "cs" to "K odeslání žádosti o kontakt nalezenému profilu je potřeba zůstatek KAS na síťový poplatek.",
        "sk" to "Na odoslanie žiadosti o kontakt nájdenému profilu je potrebný zostatok KAS na sieťový poplatok.",
    )

    /**
     * Reads the map's key set each time it is accessed, so it always matches the table and cannot
     * drift the way a hand-written set could.
     */
    internal val supportedLanguageCodes: Set<String>
        get() = translations.keys

    /**
     * For example, text("fr", kasBalanceHint) returns the French sentence when normalizeCode
     * yields fr, and the same code with any other source returns null.
     */
    fun text(languageCode: String, source: String): String? =
        if (source == kasBalanceHint) translations[AlneMexTextExtraTranslations.normalizeCode(languageCode)] else null

    /**
     * True only when the keys equal the codes of every AlneMexAppLanguage entry except System, with
     * null codes dropped, and no translation is blank. An extra key fails this as surely as a
     * missing one.
     */
    internal fun hasCompleteCoverage(): Boolean =
        translations.keys == AlneMexAppLanguage.entries
            .filter { it != AlneMexAppLanguage.System }
            .mapNotNull { it.code }
            .toSet() && translations.values.all(String::isNotBlank)
}
