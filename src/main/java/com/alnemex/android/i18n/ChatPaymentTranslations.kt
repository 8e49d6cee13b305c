/*
 * Translates two fixed German chat payment messages into other languages. Callers pass one of the
 * two German constants as the source, and text looks it up in a two-level map: first by that exact
 * German string, then by the language code after AlneMexTextExtraTranslations.normalizeCode. Both
 * inner maps cover the same eighteen codes, and the outer map must be built after them. A miss at
 * either level gives null, so callers need their own fallback.
 */
package com.alnemex.android.i18n

/**
 * Übersetzungen der deutschen Chat-Zahlungsmeldungen, nach Sprachcode.
 */
internal object ChatPaymentTranslations {
    /**
     * The German wording doubles as the lookup key, so a caller must pass this constant or the
     * identical text, and any changed character misses and yields null. Editing the wording here
     * keeps the key in step because the outer map refers to the constant.
     */
    const val sweepSyncRetry = "Dein KAS-Guthaben wird gerade synchronisiert. Bitte kurz warten und erneut senden."
    const val sweepContractRejected = "Das gesamte KAS-Guthaben konnte nicht sicher vorbereitet werden. Es wurde nichts gesendet."

    /**
     * For example, text("ja", sweepSyncRetry) returns the Japanese line. Any other source returns
     * null, and so does a normalized code with no entry, such as one for German or English. Region
     * variants are stored as "pt-PT", "pt-BR", "zh-CN" and "zh-TW", so the normalized code must
     * come out in exactly that form to match.
     */
    fun text(languageCode: String, source: String): String? = translations[source]?.get(
        AlneMexTextExtraTranslations.normalizeCode(languageCode),
    )

    /**
     * Keys are normalized language codes. A new language needs an entry here and in the rejection
     * map, or it gets a translation for one message and null for the other.
     */
    private val sweepSyncRetryTranslations = mapOf(
        "es" to "Tu saldo KAS aún se está sincronizando. Espera un momento e intenta enviarlo de nuevo.",
        "fr" to "Votre solde KAS est encore en cours de synchronisation. Patientez un instant et réessayez l’envoi.",
        "pt-PT" to "O seu saldo KAS ainda está a sincronizar. Aguarde um momento e tente enviar novamente.",
        "pt-BR" to "Seu saldo KAS ainda está sendo sincronizado. Aguarde um momento e tente enviar novamente.",
        "zh-CN" to "你的 KAS 余额仍在同步中。请稍等片刻后重新发送。",
        "zh-TW" to "你的 KAS 餘額仍在同步中。請稍候片刻再重新傳送。",
        "ja" to "KAS 残高はまだ同期中です。少し待ってからもう一度送信してください。",
        "ko" to "KAS 잔액을 아직 동기화하고 있습니다. 잠시 기다렸다가 다시 보내세요.",
        "ru" to "Баланс KAS всё ещё синхронизируется. Немного подождите и повторите отправку.",
        "ar" to "لا يزال رصيد KAS قيد المزامنة. انتظر قليلًا ثم حاول الإرسال مرة أخرى.",
        "hi" to "आपका KAS बैलेंस अभी सिंक हो रहा है। थोड़ी देर प्रतीक्षा करें और फिर से भेजें।",
        "it" to "Il tuo saldo KAS è ancora in fase di sincronizzazione. Attendi un momento e prova a inviare di nuovo.",
        "nl" to "Je KAS-saldo wordt nog gesynchroniseerd. Wacht even en probeer opnieuw te verzenden.",
        "pl" to "Saldo KAS jest nadal synchronizowane. Poczekaj chwilę i spróbuj wysłać ponownie.",
        "tr" to "KAS bakiyeniz hâlâ eşitleniyor. Kısa bir süre bekleyip yeniden göndermeyi deneyin.",
        "el" to "Το υπόλοιπο KAS εξακολουθεί να συγχρονίζεται. Περιμένετε λίγο και δοκιμάστε ξανά την αποστολή.",
        "cs" to "Zůstatek KAS se stále synchronizuje. Chvíli počkejte a zkuste odeslání znovu.",
        "sk" to "Zostatok KAS sa stále synchronizuje. Chvíľu počkajte a skúste odoslanie znova.",
    )

    private val sweepContractRejectedTranslations = mapOf(
        "es" to "No se pudo preparar de forma segura todo el saldo KAS. No se envió nada.",
        "fr" to "La totalité du solde KAS n’a pas pu être préparée en toute sécurité. Rien n’a été envoyé.",
        "pt-PT" to "Não foi possível preparar com segurança todo o saldo KAS. Nada foi enviado.",
        "pt-BR" to "Não foi possível preparar com segurança todo o saldo KAS. Nada foi enviado.",
        "zh-CN" to "无法安全准备全部 KAS 余额。未发送任何内容。",
        "zh-TW" to "無法安全準備全部 KAS 餘額。未傳送任何內容。",
        "ja" to "KAS残高の全額を安全に準備できませんでした。何も送信されていません。",
        "ko" to "전체 KAS 잔액을 안전하게 준비하지 못했습니다. 아무것도 전송되지 않았습니다.",
        "ru" to "Не удалось безопасно подготовить весь баланс KAS. Ничего не отправлено.",
        "ar" to "تعذر تجهيز رصيد KAS بالكامل بأمان. لم يتم إرسال أي شيء.",
        "hi" to "पूरा KAS बैलेंस सुरक्षित रूप से तैयार नहीं किया जा सका। कुछ भी नहीं भेजा गया।",
        "it" to "Non è stato possibile preparare in sicurezza l’intero saldo KAS. Non è stato inviato nulla.",
        "nl" to "Het volledige KAS-saldo kon niet veilig worden voorbereid. Er is niets verzonden.",
        "pl" to "Nie udało się bezpiecznie przygotować całego salda KAS. Nic nie zostało wysłane.",
        "tr" to "KAS bakiyesinin tamamı güvenli şekilde hazırlanamadı. Hiçbir şey gönderilmedi.",
        "el" to "Δεν ήταν δυνατή η ασφαλής προετοιμασία ολόκληρου του υπολοίπου KAS. Δεν στάλθηκε τίποτα.",
        "cs" to "Celý zůstatek KAS se nepodařilo bezpečně připravit. Nic nebylo odesláno.",
        "sk" to "Celý zostatok KAS sa nepodarilo bezpečne pripraviť. Nič nebolo odoslané.",
    )

    /**
     * This is declared last because object properties initialize in declaration order. It reads
     * both maps above, which must already be built.
     */
    private val translations = mapOf(
        sweepSyncRetry to sweepSyncRetryTranslations,
        sweepContractRejected to sweepContractRejectedTranslations,
    )
}
