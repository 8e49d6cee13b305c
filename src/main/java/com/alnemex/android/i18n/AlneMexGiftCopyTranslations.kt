/*
 * Holds the fixed gift explanation and no-obligation copy, with the German sentences as the
 * canonical source strings and lookup tables that turn them into English or into one of eighteen
 * other languages. Callers take a German constant, such as explanation or noObligation, and pass
 * it to english or text, which use that exact string as a map key. English sits in its own flat
 * map, while the other languages sit in a two-level map keyed first by language code and then by
 * the German source. All data is immutable and built once, so lookups can run in any order from
 * any thread, and a miss at any level comes back as null rather than a fallback.
 */
package com.alnemex.android.i18n

/**
 * A singleton object, so both maps are created once when it is first used and then shared by every
 * caller.
 */
object AlneMexGiftCopyTranslations {
    /**
     * English renderings keyed by the full German sentence. The keys must match the constants
     * below character for character, including the "ae" and "ue" spellings used in place of
     * umlauts. If a German constant is edited and this key is not, english returns null for that
     * sentence.
     */
    private val english =
        mapOf(
            "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "You receive a small amount of KAS as a free gift. KAS is the cryptocurrency of the Kaspa network. A small balance is useful for features that use blockchain transactions.",
            "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Voluntary and with no obligations: no subscription, repayment duty, debt, or other commitment.",
        )

    /**
     * Outer keys are language codes, some bare ("ja", "ru") and some with a region ("pt-PT",
     * "pt-BR", "zh-CN", "zh-TW"). Inner keys are the same two German sentences used in the English
     * map. There is no "de" or "en" entry here, so those codes only find text if normalizeCode
     * maps them to one of these keys. Adding a language needs a new entry with both German keys
     * spelled exactly as in the constants. Otherwise text returns null for the missing sentence.
     * The Arabic first sentence places U+200F, the right-to-left mark, before the Latin word KAS,
     * which begins its second sentence, so bidirectional layout keeps that sentence in the
     * right-to-left flow.
     */
    private val translations =
        mapOf(
            "es" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Recibes gratis una pequeña cantidad de KAS. KAS es la criptomoneda de la red Kaspa. Un pequeño saldo resulta útil para las funciones con transacciones en la blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Voluntario y sin obligaciones: sin suscripción, deber de reembolso, deuda ni ningún otro compromiso.",
                ),
            "fr" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Vous recevez gratuitement une petite quantité de KAS. KAS est la cryptomonnaie du réseau Kaspa. Un petit solde est utile pour les fonctions qui utilisent des transactions blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Volontaire et sans engagement : aucun abonnement, remboursement obligatoire, dette ni autre obligation.",
                ),
            "pt-PT" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Recebe gratuitamente uma pequena quantidade de KAS. KAS é a criptomoeda da rede Kaspa. Um pequeno saldo é útil para funcionalidades com transações na blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Voluntário e sem obrigações: sem subscrição, dever de reembolso, dívida ou qualquer outro compromisso.",
                ),
            "pt-BR" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Você recebe gratuitamente uma pequena quantidade de KAS. KAS é a criptomoeda da rede Kaspa. Um pequeno saldo é útil para recursos com transações na blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Voluntário e sem obrigações: sem assinatura, dever de reembolso, dívida ou qualquer outro compromisso.",
                ),
            "zh-CN" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "你会免费获赠少量 KAS。KAS 是 Kaspa 网络的加密货币。少量余额有助于使用涉及区块链交易的功能。",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "完全自愿且无任何义务：无订阅、无偿还责任、无债务，也无其他承诺。",
                ),
            "zh-TW" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "你會免費獲贈少量 KAS。KAS 是 Kaspa 網路的加密貨幣。少量餘額有助於使用涉及區塊鏈交易的功能。",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "完全自願且無任何義務：無訂閱、無償還責任、無債務，也無其他承諾。",
                ),
            "ja" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "少量の KAS を無料で受け取れます。KAS は Kaspa ネットワークの暗号資産です。少額の残高があると、ブロックチェーン取引を使う機能に役立ちます。",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "任意で、義務は一切ありません。購読、返済義務、負債、その他の約束はありません。",
                ),
            "ko" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "소량의 KAS를 무료 선물로 받습니다. KAS는 Kaspa 네트워크의 암호화폐입니다. 소액의 잔액은 블록체인 거래를 사용하는 기능에 유용합니다.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "자발적이며 어떠한 의무도 없습니다. 구독, 상환 의무, 채무 또는 기타 약정이 없습니다.",
                ),
            "ru" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Вы бесплатно получаете небольшое количество KAS. KAS — криптовалюта сети Kaspa. Небольшой баланс полезен для функций, использующих транзакции в блокчейне.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Добровольно и без обязательств: без подписки, обязанности возврата, долга или иных обязательств.",
                ),
            "ar" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "تحصل مجانًا على كمية صغيرة من KAS. \u200fKAS هي العملة المشفرة لشبكة Kaspa. يفيد وجود رصيد صغير في الميزات التي تستخدم معاملات البلوك تشين.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "اختياري ومن دون أي التزامات: لا اشتراك ولا واجب سداد ولا دين ولا أي التزام آخر.",
                ),
            "hi" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "आपको थोड़ी मात्रा में KAS निःशुल्क उपहार के रूप में मिलता है। KAS, Kaspa नेटवर्क की क्रिप्टोकरेंसी है। छोटा बैलेंस ब्लॉकचेन लेन-देन वाली सुविधाओं के लिए उपयोगी है।",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "पूरी तरह स्वैच्छिक और बिना किसी दायित्व के: न सदस्यता, न लौटाने की जिम्मेदारी, न कर्ज़ और न कोई अन्य प्रतिबद्धता।",
                ),
            "it" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Ricevi gratuitamente una piccola quantità di KAS. KAS è la criptovaluta della rete Kaspa. Un piccolo saldo è utile per le funzioni che usano transazioni blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Volontario e senza obblighi: nessun abbonamento, obbligo di rimborso, debito o altro impegno.",
                ),
            "nl" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Je krijgt gratis een kleine hoeveelheid KAS cadeau. KAS is de cryptovaluta van het Kaspa-netwerk. Een klein saldo is handig voor functies met blockchaintransacties.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Vrijwillig en zonder verplichtingen: geen abonnement, terugbetalingsplicht, schuld of andere toezegging.",
                ),
            "pl" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Otrzymujesz bezpłatnie niewielką ilość KAS. KAS to kryptowaluta sieci Kaspa. Niewielkie saldo przydaje się w funkcjach korzystających z transakcji blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Dobrowolnie i bez zobowiązań: bez subskrypcji, obowiązku zwrotu, długu ani innych zobowiązań.",
                ),
            "tr" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Ücretsiz olarak küçük bir miktar KAS alırsınız. KAS, Kaspa ağının kripto para birimidir. Küçük bir bakiye, blokzincir işlemlerini kullanan özellikler için faydalıdır.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Gönüllüdür ve hiçbir yükümlülük içermez: abonelik, geri ödeme yükümlülüğü, borç veya başka bir taahhüt yoktur.",
                ),
            "el" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Λαμβάνετε δωρεάν μια μικρή ποσότητα KAS. Το KAS είναι το κρυπτονόμισμα του δικτύου Kaspa. Ένα μικρό υπόλοιπο είναι χρήσιμο για λειτουργίες με συναλλαγές blockchain.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Προαιρετικό και χωρίς υποχρεώσεις: καμία συνδρομή, υποχρέωση επιστροφής, οφειλή ή άλλη δέσμευση.",
                ),
            "cs" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Zdarma dostanete malé množství KAS. KAS je kryptoměna sítě Kaspa. Malý zůstatek je užitečný pro funkce využívající blockchainové transakce.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Dobrovolné a bez závazků: žádné předplatné, povinnost vrácení, dluh ani jiný závazek.",
                ),
            "sk" to
                mapOf(
                    "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil." to "Zadarmo dostanete malé množstvo KAS. KAS je kryptomena siete Kaspa. Malý zostatok je užitočný pre funkcie využívajúce blockchainové transakcie.",
                    "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung." to "Dobrovoľné a bez záväzkov: žiadne predplatné, povinnosť vrátenia, dlh ani iný záväzok.",
                ),
        )

    /**
     * German gift explanation. It is shown as the German text and is also the lookup key for every
     * translation of this sentence, so any change here must be copied into the English map and
     * into all eighteen inner maps.
     */
    const val explanation = "Du bekommst kostenlos etwas KAS geschenkt. KAS ist die Kryptowaehrung des Kaspa-Netzwerks. Ein kleines Guthaben ist fuer Funktionen mit Blockchain-Transaktionen von Vorteil."
    /**
     * German statement that the gift carries no obligation. Like explanation, it doubles as a map
     * key, so its exact wording ties it to every translated entry.
     */
    const val noObligation = "Freiwillig und unverbindlich: kein Abo, keine Rueckzahlungspflicht, keine Schuld und keine sonstige Verpflichtung."

    /**
     * Looks up the English rendering of a German source string. It returns null for any string
     * that is not one of the two known sentences, so a caller that wants German as a fallback has
     * to supply it itself. For example, english(noObligation) returns the "Voluntary and with no
     * obligations" sentence, while english("Hallo") returns null.
     */
    fun english(source: String): String? = english[source]

    /**
     * Normalizes the language code first and then does two map lookups. The outer lookup finds the
     * language's table, and the inner lookup finds the sentence. Either step can miss and yield
     * null: the normalized code may not be one of the keys above, or the source may not be one of
     * the two German sentences. If normalizeCode returns "fr", text("fr", explanation) reaches the
     * French map and returns the "Vous recevez gratuitement" sentence, while text("fr", "Hallo")
     * finds the French map but returns null from the inner get. Matching is exact and
     * case-sensitive, so the normalized code must have the same form as these keys, for example
     * "pt-BR".
     */
    fun text(
        languageCode: String,
        source: String,
    ): String? = translations[AlneMexTextExtraTranslations.normalizeCode(languageCode)]?.get(source)
}
