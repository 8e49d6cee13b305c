package com.alnemex.android.i18n

// Japanese translations for a set of UI labels, keyed by the German source text.
internal class AlneMexTextExtraTranslations_ja {

    /**
     * Keys must match the German source text exactly, including "oe" and "ue" in place of umlauts;
     * otherwise the lookup misses. A "%s" in a key must also appear in its value so formatting
     * still gets its argument. mapOf keeps the last value for a repeated key, and each call builds
     * a new map.
     */
    private fun chunk5(): Map<String, String> = mapOf(
"Zahlung oeffnen" to "\u30aa\u30fc\u30d7\u30f3\u30da\u30a4\u30e1\u30f3\u30c8",
"Zahlung wird vorbereitet..." to "\u652f\u6255\u3044\u306e\u6e96\u5099\u4e2d...",
"Zahlungs-URI kopiert" to "\u652f\u6255\u3044 URI \u304c\u30b3\u30d4\u30fc\u3055\u308c\u307e\u3057\u305f",
"Zahlungsanforderung" to "\u652f\u6255\u3044\u30ea\u30af\u30a8\u30b9\u30c8",
"Zeige die Seed Phrase nur an, wenn niemand auf den Bildschirm schauen kann." to "\u30b7\u30fc\u30c9 \u30d5\u30ec\u30fc\u30ba\u306f\u3001\u8ab0\u3082\u753b\u9762\u304c\u898b\u3048\u306a\u3044\u5834\u5408\u306b\u306e\u307f\u8868\u793a\u3057\u307e\u3059\u3002",
"Ziel-Wallet" to "\u5bfe\u8c61\u30a6\u30a9\u30ec\u30c3\u30c8",
"Zieladresse" to "\u30bf\u30fc\u30b2\u30c3\u30c8\u30a2\u30c9\u30ec\u30b9",
"Zielsprache" to "\u5bfe\u8c61\u8a00\u8a9e",
"Zielsprache beim Senden" to "\u9001\u4fe1\u6642\u306e\u30bf\u30fc\u30b2\u30c3\u30c8\u8a00\u8a9e",
"Zielsprache fehlt." to "\u30bf\u30fc\u30b2\u30c3\u30c8\u8a00\u8a9e\u304c\u3042\u308a\u307e\u305b\u3093\u3002",
"Zitat entfernen" to "\u5f15\u7528\u3092\u524a\u9664\u3059\u308b",
"Zitieren" to "\u5f15\u7528",
"Zoom" to "\u30ba\u30fc\u30e0",
"Zoom und Zuschnitt fuer die kleine Avataransicht." to "\u5c0f\u3055\u306a\u30a2\u30d0\u30bf\u30fc \u30d3\u30e5\u30fc\u3092\u30ba\u30fc\u30e0\u304a\u3088\u3073\u30c8\u30ea\u30df\u30f3\u30b0\u3057\u307e\u3059\u3002",
"Zu neuen Nachrichten springen" to "\u65b0\u3057\u3044\u30e1\u30c3\u30bb\u30fc\u30b8\u306b\u30b8\u30e3\u30f3\u30d7\u3057\u307e\u3059",
"Zugriff loeschen" to "\u30a2\u30af\u30bb\u30b9\u6a29\u306e\u524a\u9664",
"Zuletzt genutzt: %s" to "\u6700\u5f8c\u306b\u4f7f\u7528\u3057\u305f\u3082\u306e: %s",
"Zurueck" to "\u623b\u308b",
"Zurueckziehen" to "\u64a4\u9000",
    )
}
