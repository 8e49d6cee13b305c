/*
 * Supplies translated titles and messages for two balance problems: an insufficient KAS balance,
 * and a KAS balance that could not be checked. The German strings serve as lookup keys. text
 * normalizes the language code through AlneMexTextExtraTranslations, picks that language's map,
 * then picks the entry for the given German source. It returns null when either step finds
 * nothing. sources exposes the same four keys at module visibility. Both collections are built
 * once, when the object is first initialized, and are never changed afterwards.
 */
package com.alnemex.android.i18n

/**
 * A Kotlin object, so the sets and maps below are shared by every caller and only ever read.
 */
object ContactRequestKasBalanceTranslations {
    /**
     * Listing the constants here, above their declarations, works because const val values are
     * compile-time constants inlined at each use. If any of them became a plain val, object
     * initialization would run in declaration order, and this set would capture null for it. setOf
     * drops duplicates, so two constants with identical text would leave fewer than four entries.
     */
    internal val sources: Set<String> = setOf(
        insufficientTitle,
        insufficientMessage,
        unavailableTitle,
        unavailableMessage,
    )

    /**
     * Lookup has two levels. For example, if the code normalizes to "fr" and source is
     * insufficientTitle, the result is "Solde KAS insuffisant". The safe call stops at the first
     * miss, so an unknown language returns null without reading any inner map. A source differing
     * from a key by any character, including case or punctuation, also returns null. Because
     * translations has no "de" entry, any code normalizing to "de" yields null as well.
     */
    fun text(languageCode: String, source: String): String? =
        translations[AlneMexTextExtraTranslations.normalizeCode(languageCode)]?.get(source)

    /**
     * Each of these German texts is both the default wording and the map key in every language
     * table. Editing the text here updates all keys at once. Any caller holding the old wording
     * will then stop matching and get null.
     */
    private const val insufficientTitle = "Nicht genügend KAS-Guthaben"

    /**
     * The 0.1 KAS figure is written into this text and into each translation, not derived from a
     * value. Changing the amount means editing all eighteen translated messages too. Each copy
     * uses its language's own decimal separator, either a comma or a dot.
     */
    private const val insufficientMessage =
        "Diese Aktion wird über die Kaspa-Chain gesendet. Lade mehr als 0,1 KAS auf und versuche es erneut."

    /**
     * This title pairs with unavailableMessage and covers the case where the balance could not be
     * determined, as distinct from insufficientTitle, where the balance was known to be too low.
     */
    private const val unavailableTitle = "KAS-Guthaben konnte nicht geprüft werden"

    /**
     * This message tells the user that no action was performed. Keep that statement in every
     * translation, so each language reports the same outcome.
     */
    private const val unavailableMessage =
        "AlneMex konnte dein verfügbares KAS-Guthaben nicht sicher prüfen. Es wurde keine Aktion ausgeführt. Prüfe deine Verbindung und versuche es erneut."

    /**
     * Maps a normalized language code to a map from German source to translated text. Every inner
     * map has exactly the four keys listed in sources. A new language therefore needs all four, or
     * text returns null for the missing ones. Outer keys are matched exactly and case-sensitively,
     * including the region-qualified forms "pt-PT", "pt-BR", "zh-CN" and "zh-TW". Those entries
     * can only be reached when normalizeCode returns precisely those strings. A bare "pt" or "zh"
     * finds nothing here. If a key is repeated within one mapOf call, the later pair replaces the
     * earlier one without any error.
     */
    private val translations: Map<String, Map<String, String>> =
        mapOf(
            "es" to mapOf(
                insufficientTitle to "Saldo KAS insuficiente",
                insufficientMessage to
                    "Esta acción se envía a través de la cadena de Kaspa. Añade más de 0,1 KAS e inténtalo de nuevo.",
                unavailableTitle to "No se pudo comprobar el saldo KAS",
                unavailableMessage to
                    "AlneMex no pudo comprobar de forma segura tu saldo KAS disponible. No se realizó ninguna acción. Comprueba tu conexión e inténtalo de nuevo.",
            ),
            "fr" to mapOf(
                insufficientTitle to "Solde KAS insuffisant",
                insufficientMessage to
                    "Cette action est envoyée via la blockchain Kaspa. Ajoutez plus de 0,1 KAS et réessayez.",
                unavailableTitle to "Impossible de vérifier le solde KAS",
                unavailableMessage to
                    "AlneMex n’a pas pu vérifier de manière sûre votre solde KAS disponible. Aucune action n’a été effectuée. Vérifiez votre connexion et réessayez.",
            ),
            "pt-PT" to mapOf(
                insufficientTitle to "Saldo KAS insuficiente",
                insufficientMessage to
                    "Esta ação é enviada através da blockchain Kaspa. Carregue mais de 0,1 KAS e tente novamente.",
                unavailableTitle to
                    "Não foi possível verificar o saldo KAS",
                unavailableMessage to
                    "A AlneMex não conseguiu verificar com segurança o seu saldo KAS disponível. Nenhuma ação foi executada. Verifique a ligação e tente novamente.",
            ),
            "pt-BR" to mapOf(
                insufficientTitle to "Saldo KAS insuficiente",
                insufficientMessage to
                    "Esta ação é enviada pela blockchain Kaspa. Adicione mais de 0,1 KAS e tente novamente.",
                unavailableTitle to
                    "Não foi possível verificar o saldo KAS",
                unavailableMessage to
                    "O AlneMex não conseguiu verificar com segurança seu saldo KAS disponível. Nenhuma ação foi executada. Verifique sua conexão e tente novamente.",
            ),
            "zh-CN" to mapOf(
                insufficientTitle to "KAS 余额不足",
                insufficientMessage to
                    "此操作将通过 Kaspa 链发送。请充值超过 0.1 KAS 后重试。",
                unavailableTitle to "无法检查 KAS 余额",
                unavailableMessage to
                    "AlneMex 无法安全检查你的可用 KAS 余额。未执行任何操作。请检查网络连接后重试。",
            ),
            "zh-TW" to mapOf(
                insufficientTitle to "KAS 餘額不足",
                insufficientMessage to
                    "此操作將透過 Kaspa 鏈傳送。請儲值超過 0.1 KAS 後再試一次。",
                unavailableTitle to "無法檢查 KAS 餘額",
                unavailableMessage to
                    "AlneMex 無法安全檢查你的可用 KAS 餘額。未執行任何操作。請檢查網路連線後再試一次。",
            ),
            "ja" to mapOf(
                insufficientTitle to
                    "KAS 残高が不足しています",
                insufficientMessage to
                    "この操作は Kaspa チェーン経由で送信されます。0.1 KAS を超える残高を入金して、もう一度お試しください。",
                unavailableTitle to
                    "KAS 残高を確認できませんでした",
                unavailableMessage to
                    "AlneMex は利用可能な KAS 残高を安全に確認できませんでした。操作は実行されていません。接続を確認して、もう一度お試しください。",
            ),
            "ko" to mapOf(
                insufficientTitle to
                    "KAS 잔액이 부족합니다",
                insufficientMessage to
                    "이 작업은 Kaspa 체인을 통해 전송됩니다. 0.1 KAS를 초과하도록 충전한 후 다시 시도하세요.",
                unavailableTitle to
                    "KAS 잔액을 확인할 수 없습니다",
                unavailableMessage to
                    "KBeam이 사용 가능한 KAS 잔액을 안전하게 확인하지 못했습니다. 작업이 실행되지 않았습니다. 연결을 확인한 후 다시 시도하세요.",
            ),
            "ru" to mapOf(
                insufficientTitle to
                    "Недостаточно KAS",
                insufficientMessage to
                    "Это действие отправляется через сеть Kaspa. Пополните баланс более чем на 0,1 KAS и повторите попытку.",
                unavailableTitle to
                    "Не удалось проверить баланс KAS",
                unavailableMessage to
                    "AlneMex не удалось надежно проверить доступный баланс KAS. Действие не выполнено. Проверьте подключение и повторите попытку.",
            ),
            "ar" to mapOf(
                insufficientTitle to
                    "رصيد KAS غير كافٍ",
                insufficientMessage to
                    "يُرسل هذا الإجراء عبر سلسلة Kaspa. أضف أكثر من 0.1 KAS ثم حاول مرة أخرى.",
                unavailableTitle to
                    "تعذّر التحقق من رصيد KAS",
                unavailableMessage to
                    "تعذّر على AlneMex التحقق بأمان من رصيد KAS المتاح. لم يتم تنفيذ أي إجراء. تحقق من اتصالك ثم حاول مرة أخرى.",
            ),
            "hi" to mapOf(
                insufficientTitle to
                    "KAS बैलेंस पर्याप्त नहीं है",
                insufficientMessage to
                    "यह कार्रवाई Kaspa चेन के जरिए भेजी जाती है। 0.1 KAS से अधिक जोड़ें और फिर कोशिश करें।",
                unavailableTitle to
                    "KAS बैलेंस जाँचा नहीं जा सका",
                unavailableMessage to
                    "AlneMex आपके उपलब्ध KAS बैलेंस की सुरक्षित रूप से जाँच नहीं कर सका। कोई कार्रवाई नहीं की गई। अपना कनेक्शन जाँचें और फिर कोशिश करें।",
            ),
            "it" to mapOf(
                insufficientTitle to "Saldo KAS insufficiente",
                insufficientMessage to
                    "Questa azione viene inviata tramite la blockchain Kaspa. Carica più di 0,1 KAS e riprova.",
                unavailableTitle to "Impossibile verificare il saldo KAS",
                unavailableMessage to
                    "AlneMex non ha potuto verificare in modo sicuro il saldo KAS disponibile. Non è stata eseguita alcuna azione. Controlla la connessione e riprova.",
            ),
            "nl" to mapOf(
                insufficientTitle to "Onvoldoende KAS-saldo",
                insufficientMessage to
                    "Deze actie wordt via de Kaspa-chain verzonden. Laad meer dan 0,1 KAS op en probeer het opnieuw.",
                unavailableTitle to "KAS-saldo kon niet worden gecontroleerd",
                unavailableMessage to
                    "AlneMex kon je beschikbare KAS-saldo niet veilig controleren. Er is geen actie uitgevoerd. Controleer je verbinding en probeer het opnieuw.",
            ),
            "pl" to mapOf(
                insufficientTitle to "Niewystarczające saldo KAS",
                insufficientMessage to
                    "Ta czynność jest wysyłana przez łańcuch Kaspa. Doładuj ponad 0,1 KAS i spróbuj ponownie.",
                unavailableTitle to "Nie udało się sprawdzić salda KAS",
                unavailableMessage to
                    "AlneMex nie mógł bezpiecznie sprawdzić dostępnego salda KAS. Nie wykonano żadnej czynności. Sprawdź połączenie i spróbuj ponownie.",
            ),
            "tr" to mapOf(
                insufficientTitle to "KAS bakiyesi yetersiz",
                insufficientMessage to
                    "Bu işlem Kaspa zinciri üzerinden gönderilir. 0,1 KAS'tan fazla yükleyip tekrar deneyin.",
                unavailableTitle to "KAS bakiyesi kontrol edilemedi",
                unavailableMessage to
                    "AlneMex kullanılabilir KAS bakiyenizi güvenli şekilde kontrol edemedi. Hiçbir işlem yapılmadı. Bağlantınızı kontrol edip tekrar deneyin.",
            ),
            "el" to mapOf(
                insufficientTitle to
                    "Ανεπαρκές υπόλοιπο KAS",
                insufficientMessage to
                    "Αυτή η ενέργεια αποστέλλεται μέσω της αλυσίδας Kaspa. Προσθέστε πάνω από 0,1 KAS και δοκιμάστε ξανά.",
                unavailableTitle to
                    "Δεν ήταν δυνατός ο έλεγχος του υπολοίπου KAS",
                unavailableMessage to
                    "Το AlneMex δεν μπόρεσε να ελέγξει με ασφάλεια το διαθέσιμο υπόλοιπο KAS. Δεν εκτελέστηκε καμία ενέργεια. Ελέγξτε τη σύνδεσή σας και δοκιμάστε ξανά.",
            ),
            "cs" to mapOf(
                insufficientTitle to "Nedostatečný zůstatek KAS",
                insufficientMessage to
                    "Tato akce se odesílá přes řetězec Kaspa. Dobijte více než 0,1 KAS a zkuste to znovu.",
                unavailableTitle to "Zůstatek KAS se nepodařilo ověřit",
                unavailableMessage to
                    "AlneMex nemohl bezpečně ověřit dostupný zůstatek KAS. Nebyla provedena žádná akce. Zkontrolujte připojení a zkuste to znovu.",
            ),
            "sk" to mapOf(
                insufficientTitle to "Nedostatočný zostatok KAS",
                insufficientMessage to
                    "Táto akcia sa odosiela cez reťazec Kaspa. Dobite viac ako 0,1 KAS a skúste to znova.",
                unavailableTitle to "Zostatok KAS sa nepodarilo overiť",
                unavailableMessage to
                    "AlneMex nedokázal bezpečne overiť dostupný zostatok KAS. Nevykonala sa žiadna akcia. Skontrolujte pripojenie a skúste to znova.",
            ),
        )
}
