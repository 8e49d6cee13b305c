package com.alnemex.android.i18n

// Maps German source texts to their Hindi translations.
internal object AlneMexTextExtraTranslations_hi {
    /**
     * Keys spell umlauts as "oe" and "ue" ("oeffnen", "Zurueck"), so only source text spelled that
     * way matches. Keep "%s" in both key and value so the format argument still appears. With a
     * repeated key, mapOf keeps the last value.
     */
    @Suppress("LongMethod")
    private fun chunk5(): Map<String, String> =
        mapOf(
            "Zahlung oeffnen" to "भुगतान खोलें",
            "Zahlung wird vorbereitet..." to "भुगतान तैयार किया जा रहा है...",
            "Zahlungs-URI kopiert" to "भुगतान यूआरआई की प्रतिलिपि बनाई गई",
            "Zahlungsanforderung" to "भुगतान अनुरोध",
            "Zeige die Seed Phrase nur an, wenn niemand auf den Bildschirm schauen kann." to
                "बीज वाक्यांश केवल तभी दिखाएं जब कोई भी स्क्रीन नहीं देख सके।",
            "Ziel-Wallet" to "लक्ष्य बटुआ",
            "Zieladresse" to "लक्ष्य पता",
            "Zielsprache" to "लक्ष्य भाषा",
            "Zielsprache beim Senden" to "भेजते समय लक्ष्य भाषा",
            "Zielsprache fehlt." to "लक्ष्य भाषा गायब है.",
            "Zitat entfernen" to "उद्धरण हटाएँ",
            "Zitieren" to "उद्धरण",
            "Zoom" to "ज़ूम करें",
            "Zoom und Zuschnitt fuer die kleine Avataransicht." to "छोटे अवतार दृश्य के लिए ज़ूम और क्रॉप करें।",
            "Zu neuen Nachrichten springen" to "नए संदेशों पर जाएँ",
            "Zugriff loeschen" to "पहुंच हटाएं",
            "Zuletzt genutzt: %s" to "अंतिम बार उपयोग किया गया: %s",
            "Zurueck" to "वापस",
            "Zurueckziehen" to "वापस लेना",
        )
}
