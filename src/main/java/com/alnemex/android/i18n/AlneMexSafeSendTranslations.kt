/*
 * Translates a fixed set of German interface strings for a payment check and device-lock approval
 * flow into 18 language codes. The German texts in sources and each language's list in values are
 * parallel, so position is the only link between a German text and its translation. On first use
 * of the object, translations zips each list against sources into a per-language lookup map.
 * Callers pass a language code and the exact German text to text(), which returns the translation
 * or null. supportedLanguageCodes reports which codes have a map.
 */
package com.alnemex.android.i18n

/**
 * Kotlin initializes the object's properties top to bottom on first access, and translations reads
 * both sources and values. Declaring translations above either of them would make it read an
 * uninitialized field during initialization and fail. Keep new properties that depend on these
 * below them.
 */
object AlneMexSafeSendTranslations {
    /**
     * The 24 entries are the lookup keys, and their index is what pairs them with each
     * translation. Inserting, removing or reordering an entry here shifts the pairing for every
     * language unless all lists in values change the same way. Keys match exactly, so the umlauts,
     * the trailing full stops and the three-dot ellipsis in "Authentifizierung läuft..." must
     * match what callers pass. If a text appeared twice, toMap would keep the later pair, and both
     * copies would get the translation at the later index. German has no entry in values, so a
     * German language code gets no map here.
     */
    val sources = listOf(
        "Zahlung prüfen",
        "Prüfe Betrag, Gebühr und Fingerprints vor der Freigabe.",
        "Empfängerbetrag",
        "Netzwerkgebühr",
        "Gesamtbelastung",
        "Eingaben",
        "Adress-Fingerprint",
        "Script-Fingerprint",
        "Transaktions-Fingerprint",
        "Sicherheitsdetails",
        "Details anzeigen",
        "Details ausblenden",
        "Privatsphäre bleibt getrennt.",
        "Diese Zahlung verbindet zuvor getrennte Guthaben.",
        "Gültig für",
        "Freigeben",
        "Authentifizierung läuft...",
        "Mit Gerätesperre bestätigen.",
        "Gerätesperre ist nicht verfügbar.",
        "Freigabe wurde abgebrochen.",
        "Die Zahlungsprüfung ist abgelaufen. Bitte neu vorbereiten.",
        "Zahlungsdaten haben sich geändert. Bitte neu prüfen.",
        "Freigabe ist bereits verbraucht.",
        "Zahlung freigegeben."
    )

    // Each list follows the order of sources.
    private val values = mapOf(
        "es" to listOf("Revisar pago", "Revisa el importe, la comisión y las huellas antes de autorizar.", "Importe del destinatario", "Comisión de red", "Cargo total", "Entradas", "Huella de dirección", "Huella del script", "Huella de transacción", "Detalles de seguridad", "Mostrar detalles", "Ocultar detalles", "La privacidad permanece separada.", "Este pago vincula fondos que antes estaban separados.", "Válido durante", "Autorizar", "Autenticando...", "Confirma con el bloqueo del dispositivo.", "El bloqueo del dispositivo no está disponible.", "Se canceló la autorización.", "La revisión del pago ha caducado. Prepárala de nuevo.", "Los datos del pago han cambiado. Revísalos de nuevo.", "La autorización ya se ha utilizado.", "Pago autorizado."),
        "fr" to listOf("Vérifier le paiement", "Vérifiez le montant, les frais et les empreintes avant d’autoriser.", "Montant du destinataire", "Frais de réseau", "Débit total", "Entrées", "Empreinte de l’adresse", "Empreinte du script", "Empreinte de la transaction", "Détails de sécurité", "Afficher les détails", "Masquer les détails", "La confidentialité reste séparée.", "Ce paiement relie des fonds auparavant séparés.", "Valide pendant", "Autoriser", "Authentification...", "Confirmez avec le verrouillage de votre appareil.", "Le verrouillage de l’appareil n’est pas disponible.", "L’autorisation a été annulée.", "La vérification du paiement a expiré. Préparez-la à nouveau.", "Les données du paiement ont changé. Vérifiez-les à nouveau.", "L’autorisation a déjà été utilisée.", "Paiement autorisé."),
        "pt-PT" to listOf("Rever pagamento", "Reveja o montante, a taxa e as impressões digitais antes de autorizar.", "Montante do destinatário", "Taxa de rede", "Débito total", "Entradas", "Impressão digital do endereço", "Impressão digital do script", "Impressão digital da transação", "Detalhes de segurança", "Mostrar detalhes", "Ocultar detalhes", "A privacidade permanece separada.", "Este pagamento associa fundos anteriormente separados.", "Válido durante", "Autorizar", "A autenticar...", "Confirme com o bloqueio do dispositivo.", "O bloqueio do dispositivo não está disponível.", "A autorização foi cancelada.", "A revisão do pagamento expirou. Prepare-a novamente.", "Os dados do pagamento foram alterados. Reveja-os novamente.", "A autorização já foi utilizada.", "Pagamento autorizado."),
        "pt-BR" to listOf("Revisar pagamento", "Revise o valor, a taxa e as impressões digitais antes de autorizar.", "Valor do destinatário", "Taxa de rede", "Débito total", "Entradas", "Impressão digital do endereço", "Impressão digital do script", "Impressão digital da transação", "Detalhes de segurança", "Exibir detalhes", "Ocultar detalhes", "A privacidade continua separada.", "Este pagamento vincula fundos que antes estavam separados.", "Válido por", "Autorizar", "Autenticando...", "Confirme com o bloqueio do dispositivo.", "O bloqueio do dispositivo não está disponível.", "A autorização foi cancelada.", "A revisão do pagamento expirou. Prepare-a novamente.", "Os dados do pagamento mudaram. Revise-os novamente.", "A autorização já foi usada.", "Pagamento autorizado."),
        "zh-CN" to listOf("核对付款", "授权前请核对金额、手续费和指纹。", "收款金额", "网络手续费", "总扣款", "输入", "地址指纹", "脚本指纹", "交易指纹", "安全详情", "显示详情", "隐藏详情", "隐私仍保持隔离。", "此付款会关联此前隔离的资金。", "有效时间", "授权", "正在验证...", "使用设备锁确认。", "设备锁不可用。", "授权已取消。", "付款核对已过期。请重新准备。", "付款数据已更改。请重新核对。", "授权已被使用。", "付款已授权。"),
        "zh-TW" to listOf("核對付款", "授權前請核對金額、手續費和指紋。", "收款金額", "網路手續費", "總扣款", "輸入", "地址指紋", "指令碼指紋", "交易指紋", "安全性詳細資料", "顯示詳細資料", "隱藏詳細資料", "隱私仍保持分離。", "此付款會連結先前分離的資金。", "有效時間", "授權", "正在驗證...", "使用裝置鎖定確認。", "裝置鎖定無法使用。", "授權已取消。", "付款核對已過期。請重新準備。", "付款資料已變更。請重新核對。", "授權已被使用。", "付款已授權。"),
        "ja" to listOf("支払いを確認", "承認する前に金額、手数料、フィンガープリントを確認してください。", "受取人の金額", "ネットワーク手数料", "合計引き落とし額", "入力", "アドレスのフィンガープリント", "スクリプトのフィンガープリント", "トランザクションのフィンガープリント", "セキュリティ詳細", "詳細を表示", "詳細を非表示", "プライバシーは分離されたままです。", "この支払いにより、以前は分離されていた資金が関連付けられます。", "有効時間", "承認", "認証中...", "デバイスロックで確認してください。", "デバイスロックを利用できません。", "承認がキャンセルされました。", "支払い確認の有効期限が切れました。もう一度準備してください。", "支払いデータが変更されました。もう一度確認してください。", "承認はすでに使用されています。", "支払いが承認されました。"),
        "ko" to listOf("결제 검토", "승인하기 전에 금액, 수수료 및 지문을 확인하세요.", "수취인 금액", "네트워크 수수료", "총 출금액", "입력", "주소 지문", "스크립트 지문", "거래 지문", "보안 세부정보", "세부정보 표시", "세부정보 숨기기", "개인정보가 분리된 상태로 유지됩니다.", "이 결제는 이전에 분리된 자금을 연결합니다.", "유효 시간", "승인", "인증 중...", "기기 잠금으로 확인하세요.", "기기 잠금을 사용할 수 없습니다.", "승인이 취소되었습니다.", "결제 검토 시간이 만료되었습니다. 다시 준비하세요.", "결제 데이터가 변경되었습니다. 다시 확인하세요.", "승인이 이미 사용되었습니다.", "결제가 승인되었습니다."),
        "ru" to listOf("Проверка платежа", "Перед подтверждением проверьте сумму, комиссию и отпечатки.", "Сумма получателю", "Комиссия сети", "Общее списание", "Входы", "Отпечаток адреса", "Отпечаток скрипта", "Отпечаток транзакции", "Сведения о безопасности", "Показать сведения", "Скрыть сведения", "Конфиденциальность остаётся разделённой.", "Этот платёж связывает ранее разделённые средства.", "Действительно ещё", "Подтвердить", "Аутентификация...", "Подтвердите с помощью блокировки устройства.", "Блокировка устройства недоступна.", "Подтверждение отменено.", "Проверка платежа истекла. Подготовьте её заново.", "Данные платежа изменились. Проверьте их ещё раз.", "Подтверждение уже использовано.", "Платёж подтверждён."),
        "ar" to listOf("مراجعة الدفع", "راجع المبلغ والرسوم والبصمات قبل التفويض.", "مبلغ المستلم", "رسوم الشبكة", "إجمالي الخصم", "المدخلات", "بصمة العنوان", "بصمة البرنامج النصي", "بصمة المعاملة", "تفاصيل الأمان", "إظهار التفاصيل", "إخفاء التفاصيل", "تظل الخصوصية منفصلة.", "\u062a\u0631\u0628\u0637 \u0647\u0630\u0647 \u0627\u0644\u062f\u0641\u0639\u0629 \u0623\u0645\u0648\u0627\u0644\u064b\u0627 \u0643\u0627\u0646\u062a \u0645\u0646\u0641\u0635\u0644\u0629 \u0633\u0627\u0628\u0642\u064b\u0627.", "صالح لمدة", "تفويض", "جارٍ التحقق...", "أكّد باستخدام قفل الجهاز.", "قفل الجهاز غير متاح.", "تم إلغاء التفويض.", "انتهت صلاحية مراجعة الدفع. حضّرها مرة أخرى.", "تغيّرت بيانات الدفع. راجعها مرة أخرى.", "تم استخدام التفويض بالفعل.", "تم تفويض الدفع."),
        "hi" to listOf("भुगतान की समीक्षा करें", "अधिकृत करने से पहले राशि, शुल्क और फ़िंगरप्रिंट जाँचें।", "प्राप्तकर्ता राशि", "नेटवर्क शुल्क", "कुल डेबिट", "इनपुट", "पते का फ़िंगरप्रिंट", "स्क्रिप्ट फ़िंगरप्रिंट", "लेन-देन फ़िंगरप्रिंट", "सुरक्षा विवरण", "विवरण दिखाएँ", "विवरण छिपाएँ", "गोपनीयता अलग बनी रहती है।", "यह भुगतान पहले अलग रखी गई धनराशि को जोड़ता है।", "इतने समय के लिए मान्य", "अधिकृत करें", "प्रमाणीकरण हो रहा है...", "डिवाइस लॉक से पुष्टि करें।", "डिवाइस लॉक उपलब्ध नहीं है।", "अनुमति रद्द कर दी गई।", "भुगतान समीक्षा की समय-सीमा समाप्त हो गई। इसे फिर से तैयार करें।", "भुगतान डेटा बदल गया है। इसे फिर से जाँचें।", "अनुमति पहले ही उपयोग की जा चुकी है।", "भुगतान अधिकृत है।"),
        "it" to listOf("Verifica pagamento", "Controlla importo, commissione e impronte prima di autorizzare.", "Importo destinatario", "Commissione di rete", "Addebito totale", "Input", "Impronta indirizzo", "Impronta script", "Impronta transazione", "Dettagli di sicurezza", "Mostra dettagli", "Nascondi dettagli", "La privacy rimane separata.", "Questo pagamento collega fondi precedentemente separati.", "Valido per", "Autorizza", "Autenticazione...", "Conferma con il blocco del dispositivo.", "Il blocco del dispositivo non è disponibile.", "L’autorizzazione è stata annullata.", "La verifica del pagamento è scaduta. Preparala di nuovo.", "I dati del pagamento sono cambiati. Controllali di nuovo.", "L’autorizzazione è già stata utilizzata.", "Pagamento autorizzato."),
        "nl" to listOf("Betaling controleren", "Controleer bedrag, kosten en vingerafdrukken voordat je toestemming geeft.", "Bedrag voor ontvanger", "Netwerkkosten", "Totale afschrijving", "Inputs", "Adresvingerafdruk", "Scriptvingerafdruk", "Transactievingerafdruk", "Beveiligingsdetails", "Details tonen", "Details verbergen", "De privacy blijft gescheiden.", "Deze betaling koppelt eerder gescheiden tegoeden.", "Geldig voor", "Toestemming geven", "Verifiëren...", "Bevestig met je apparaatvergrendeling.", "Apparaatvergrendeling is niet beschikbaar.", "De toestemming is geannuleerd.", "De betalingscontrole is verlopen. Bereid deze opnieuw voor.", "De betalingsgegevens zijn gewijzigd. Controleer ze opnieuw.", "De toestemming is al gebruikt.", "Betaling goedgekeurd."),
        "pl" to listOf("Sprawdź płatność", "Przed zatwierdzeniem sprawdź kwotę, opłatę i odciski.", "Kwota dla odbiorcy", "Opłata sieciowa", "Łączne obciążenie", "Wejścia", "Odcisk adresu", "Odcisk skryptu", "Odcisk transakcji", "Szczegóły bezpieczeństwa", "Pokaż szczegóły", "Ukryj szczegóły", "Prywatność pozostaje rozdzielona.", "Ta płatność łączy wcześniej rozdzielone środki.", "Ważne przez", "Zatwierdź", "Uwierzytelnianie...", "Potwierdź blokadą urządzenia.", "Blokada urządzenia jest niedostępna.", "Zatwierdzenie zostało anulowane.", "Weryfikacja płatności wygasła. Przygotuj ją ponownie.", "Dane płatności uległy zmianie. Sprawdź je ponownie.", "Zatwierdzenie zostało już użyte.", "Płatność zatwierdzona."),
        "tr" to listOf("Ödemeyi gözden geçir", "Onaylamadan önce tutarı, ücreti ve parmak izlerini kontrol edin.", "Alıcı tutarı", "Ağ ücreti", "Toplam borç", "Girdiler", "Adres parmak izi", "Betik parmak izi", "İşlem parmak izi", "Güvenlik ayrıntıları", "Ayrıntıları göster", "Ayrıntıları gizle", "Gizlilik ayrı kalır.", "Bu ödeme daha önce ayrı olan fonları ilişkilendirir.", "Geçerlilik süresi", "Onayla", "Kimlik doğrulanıyor...", "Cihaz kilidiyle onaylayın.", "Cihaz kilidi kullanılamıyor.", "Onay iptal edildi.", "Ödeme incelemesinin süresi doldu. Yeniden hazırlayın.", "Ödeme verileri değişti. Yeniden kontrol edin.", "Onay zaten kullanıldı.", "Ödeme onaylandı."),
        "el" to listOf("Έλεγχος πληρωμής", "Ελέγξτε το ποσό, τη χρέωση και τα αποτυπώματα πριν από την έγκριση.", "Ποσό παραλήπτη", "Χρέωση δικτύου", "Συνολική χρέωση", "Είσοδοι", "Αποτύπωμα διεύθυνσης", "Αποτύπωμα script", "Αποτύπωμα συναλλαγής", "Λεπτομέρειες ασφαλείας", "Εμφάνιση λεπτομερειών", "Απόκρυψη λεπτομερειών", "Το απόρρητο παραμένει διαχωρισμένο.", "Αυτή η πληρωμή συνδέει κεφάλαια που προηγουμένως ήταν χωριστά.", "Ισχύει για", "Έγκριση", "Γίνεται έλεγχος ταυτότητας...", "Επιβεβαιώστε με το κλείδωμα της συσκευής.", "Το κλείδωμα της συσκευής δεν είναι διαθέσιμο.", "Η έγκριση ακυρώθηκε.", "Ο έλεγχος πληρωμής έληξε. Προετοιμάστε τον ξανά.", "Τα δεδομένα πληρωμής άλλαξαν. Ελέγξτε τα ξανά.", "Η έγκριση έχει ήδη χρησιμοποιηθεί.", "Η πληρωμή εγκρίθηκε."),
        "cs" to listOf("Zkontrolovat platbu", "Před schválením zkontrolujte částku, poplatek a otisky.", "Částka příjemci", "Síťový poplatek", "Celkové zatížení", "Vstupy", "Otisk adresy", "Otisk skriptu", "Otisk transakce", "Bezpečnostní údaje", "Zobrazit podrobnosti", "Skrýt podrobnosti", "Soukromí zůstává oddělené.", "Tato platba propojí dříve oddělené prostředky.", "Platí po dobu", "Schválit", "Ověřování...", "Potvrďte zámkem zařízení.", "Zámek zařízení není dostupný.", "Schválení bylo zrušeno.", "Kontrola platby vypršela. Připravte ji znovu.", "Údaje platby se změnily. Zkontrolujte je znovu.", "Schválení již bylo použito.", "Platba byla schválena."),
        "sk" to listOf("Skontrolovať platbu", "Pred schválením skontrolujte sumu, poplatok a odtlačky.", "Suma príjemcovi", "Sieťový poplatok", "Celkové zaťaženie", "Vstupy", "Odtlačok adresy", "Odtlačok skriptu", "Odtlačok transakcie", "Bezpečnostné údaje", "Zobraziť podrobnosti", "Skryť podrobnosti", "Súkromie zostáva oddelené.", "Táto platba prepojí predtým oddelené prostriedky.", "Platí počas", "Schváliť", "Overovanie...", "Potvrďte zámkom zariadenia.", "Zámok zariadenia nie je dostupný.", "Schválenie bolo zrušené.", "Kontrola platby vypršala. Pripravte ju znova.", "Údaje platby sa zmenili. Skontrolujte ich znova.", "Schválenie už bolo použité.", "Platba bola schválená.")
    )

    /**
     * zip pairs the lists index by index and stops at the shorter one. It does not check lengths.
     * If a language list has 23 entries, the last German text, "Zahlung freigegeben.", gets no
     * translation for that language, and text() returns null for it. If a list has an extra entry,
     * that entry is dropped. Adding a text to the end of sources without extending every list
     * makes it untranslated everywhere. Worked example: "Freigeben" sits at index 15 of sources,
     * and index 15 of the "fr" list is "Autoriser", so text("fr", "Freigeben") gives "Autoriser".
     * mapValues keeps the keys of values and their insertion order, and all 18 maps are built
     * once, eagerly, when the object initializes.
     */
    private val translations = values.mapValues { (_, translated) -> sources.zip(translated).toMap() }

    /**
     * Chains two lookups. It gives null when the language code has no map, and also when the code
     * is known but the source text is not one of the 24 German entries. Both lookups are exact and
     * case-sensitive. "pt-PT" and "pt-BR" are separate keys, and "pt", "pt_BR", "zh" or "ZH-CN"
     * all give null. Nothing falls back to a base language or to the German source, so callers
     * choose what to show on null. Example: text("ja", "Details anzeigen") gives "詳細を表示".
     * text("ja", "details anzeigen") gives null, because the first letter's case differs.
     */
    fun text(languageCode: String, source: String): String? = translations[languageCode]?.get(source)

    /**
     * Computed on each access from the keys of translations, which are the same 18 codes as in
     * values, in declaration order starting with "es". Because mapOf keeps only the last entry for
     * a repeated key, a code listed twice in values would appear once here, with the later list.
     * The German source language is not included, so a caller checking a device language against
     * this set must handle German separately. The map behind the set is built once and never
     * changed, so the set's contents stay fixed for the life of the process.
     */
    val supportedLanguageCodes: Set<String> get() = translations.keys
}
