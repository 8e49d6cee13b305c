package com.alnemex.android.i18n

/**
 * Keys must match the German source text exactly, with umlauts written as "oe" and "ue" and the
 * trailing dots and periods kept. A "%s" placeholder must stay in the Arabic value so the
 * formatted argument still has a slot.
 */
private object AlneMexTextExtraTranslations_ar {
    // Arabic text for the translation keys from "Zahlung oeffnen" through "Zurueckziehen".
    private fun chunk5(): Map<String, String> = mapOf(
        "Zahlung oeffnen" to "الدفع مفتوح",
        "Zahlung wird vorbereitet..." to "جارٍ تحضير الدفع...",
        "Zahlungs-URI kopiert" to "تم نسخ URI للدفع",
        "Zahlungsanforderung" to "طلب الدفع",
        "Zeige die Seed Phrase nur an, wenn niemand auf den Bildschirm schauen kann." to "قم بإظهار العبارة الأولية فقط عندما لا يتمكن أحد من رؤية الشاشة.",
        "Ziel-Wallet" to "المحفظة المستهدفة",
        "Zieladresse" to "عنوان الهدف",
        "Zielsprache" to "اللغة المستهدفة",
        "Zielsprache beim Senden" to "اللغة المستهدفة عند الإرسال",
        "Zielsprache fehlt." to "اللغة المستهدفة مفقودة.",
        "Zitat entfernen" to "إزالة الاقتباس",
        "Zitieren" to "اقتباس",
        "Zoom" to "تكبير",
        "Zoom und Zuschnitt fuer die kleine Avataransicht." to "تكبير واقتصاص لعرض الصورة الرمزية الصغيرة.",
        "Zu neuen Nachrichten springen" to "انتقل إلى الرسائل الجديدة",
        "Zugriff loeschen" to "حذف الوصول",
        "Zuletzt genutzt: %s" to "آخر استخدام: %s",
        "Zurueck" to "العودة",
        "Zurueckziehen" to "انسحاب"
    )

}
