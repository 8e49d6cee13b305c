package com.alnemex.android.i18n

// Translation table built by chunk5, which maps German source strings to Korean text.
internal class AlneMexTextExtraTranslations_ko {
    /**
     * Keys must match the German source text exactly, including ASCII spellings like "oeffnen" and
     * "Zurueck". A "%s" placeholder must survive into the Korean value. If a key repeats, mapOf
     * keeps the last entry.
     */
    private fun chunk5(): Map<String, String> = mapOf(
        "Zahlung oeffnen" to "공개결제",
        "Zahlung wird vorbereitet..." to "결제 준비 중...",
        "Zahlungs-URI kopiert" to "결제 URI가 복사되었습니다.",
        "Zahlungsanforderung" to "결제요청",
        "Zeige die Seed Phrase nur an, wenn niemand auf den Bildschirm schauen kann." to "아무도 화면을 볼 수 없는 경우에만 시드 문구를 표시합니다.",
        "Ziel-Wallet" to "대상 지갑",
        "Zieladresse" to "대상 주소",
        "Zielsprache" to "대상 언어",
        "Zielsprache beim Senden" to "보낼 때 대상 언어",
        "Zielsprache fehlt." to "대상 언어가 누락되었습니다.",
        "Zitat entfernen" to "견적 삭제",
        "Zitieren" to "견적",
        "Zoom" to "줌",
        "Zoom und Zuschnitt fuer die kleine Avataransicht." to "작은 아바타 보기를 위해 확대/축소하고 자릅니다.",
        "Zu neuen Nachrichten springen" to "새 메시지로 이동",
        "Zugriff loeschen" to "액세스 삭제",
        "Zuletzt genutzt: %s" to "마지막 사용: %s",
        "Zurueck" to "뒤로",
        "Zurueckziehen" to "철수",
    )
}
