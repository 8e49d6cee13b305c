package com.alnemex.android.i18n

// Holds a lazily built map of translations for the group-join link messages, keyed by
// language tag and then by the German source text.
internal object AlneMexTextExtraTranslations {
    /**
     * Built on first read and then kept for the life of the process; Kotlin's default lazy mode is
     * synchronized, so threads that first read it at the same time still get one shared instance.
     * The result is read-only, so adding or changing a text means editing this literal. The outer
     * key is a language tag matched as an exact string. Portuguese and Chinese appear only with a
     * region ("pt-PT", "pt-BR", "zh-CN", "zh-TW"), so a lookup with the bare "pt" or "zh" finds no
     * entry, and neither does "de", because German is the source text itself. Map.get returns null
     * for any tag or sentence not listed, so a caller has to decide what to show in that case.
     */
    private val groupJoinLinkTranslations: Map<String, Map<String, String>> by lazy {
        // Each inner map uses the same seven German sentences as keys, and they must match the
        // caller's text character for character. That includes the transliterated umlauts
        // ("geoeffnet", "ungueltig", "verfuegbar"), the three plain dots in "Gruppenlink wird
        // geoeffnet..." and every final period. If a German sentence is reworded where it is used,
        // the key has to be changed in every language block here too, or that message will no
        // longer be found. With mapOf, a key repeated within one block keeps only its last value
        // and gives no error, so a pasted duplicate would quietly replace the earlier translation.
        // A language block repeated in the outer map would replace the whole earlier block in the
        // same way. Iteration follows the order written here, but lookups do not depend on that
        // order. The translated values are shown exactly as written, including their own
        // punctuation such as "。" and "।".
        mapOf(
            "en" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Opening group link...",
                "Gruppe geoeffnet." to "Group opened.",
                "Beitrittsanfrage gesendet." to "Join request sent.",
                "Gruppenlink ist ungueltig." to "Group link is invalid.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Group link could not be opened.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "This group link is no longer available.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "This is your own group. You are already its administrator."
            ),
            "es" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Abriendo enlace de grupo...",
                "Gruppe geoeffnet." to "Grupo abierto.",
                "Beitrittsanfrage gesendet." to "Solicitud para unirse enviada.",
                "Gruppenlink ist ungueltig." to "El enlace de grupo no es válido.",
                "Gruppenlink konnte nicht geoeffnet werden." to "No se pudo abrir el enlace de grupo.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Este enlace de grupo ya no está disponible.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Este es tu propio grupo. Ya eres su administrador."
            ),
            "fr" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Ouverture du lien de groupe...",
                "Gruppe geoeffnet." to "Groupe ouvert.",
                "Beitrittsanfrage gesendet." to "Demande d'adhesion envoyee.",
                "Gruppenlink ist ungueltig." to "Le lien de groupe n'est pas valide.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Le lien de groupe n'a pas pu etre ouvert.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Ce lien de groupe n'est plus disponible.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "C’est votre propre groupe. Vous en êtes déjà l’administrateur."
            ),
            "pt-PT" to mapOf(
                "Gruppenlink wird geoeffnet..." to "A abrir ligacao do grupo...",
                "Gruppe geoeffnet." to "Grupo aberto.",
                "Beitrittsanfrage gesendet." to "Pedido de adesao enviado.",
                "Gruppenlink ist ungueltig." to "A ligacao do grupo e invalida.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Nao foi possivel abrir a ligacao do grupo.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Esta ligacao do grupo ja nao esta disponivel.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Este é o seu próprio grupo. Já é o administrador."
            ),
            "pt-BR" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Abrindo link do grupo...",
                "Gruppe geoeffnet." to "Grupo aberto.",
                "Beitrittsanfrage gesendet." to "Solicitacao para entrar enviada.",
                "Gruppenlink ist ungueltig." to "O link do grupo e invalido.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Nao foi possivel abrir o link do grupo.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Este link do grupo nao esta mais disponivel.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Este é o seu próprio grupo. Você já é o administrador."
            ),
            "zh-CN" to mapOf(
                "Gruppenlink wird geoeffnet..." to "正在打开群组链接...",
                "Gruppe geoeffnet." to "群组已打开。",
                "Beitrittsanfrage gesendet." to "加入请求已发送。",
                "Gruppenlink ist ungueltig." to "群组链接无效。",
                "Gruppenlink konnte nicht geoeffnet werden." to "无法打开群组链接。",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "此群组链接不再可用。",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "这是你自己的群组。你已经是管理员。"
            ),
            "zh-TW" to mapOf(
                "Gruppenlink wird geoeffnet..." to "正在開啟群組連結...",
                "Gruppe geoeffnet." to "群組已開啟。",
                "Beitrittsanfrage gesendet." to "加入請求已送出。",
                "Gruppenlink ist ungueltig." to "群組連結無效。",
                "Gruppenlink konnte nicht geoeffnet werden." to "無法開啟群組連結。",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "此群組連結已無法使用。",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "這是你自己的群組。你已經是管理員。"
            ),
            "ja" to mapOf(
                "Gruppenlink wird geoeffnet..." to "グループリンクを開いています...",
                "Gruppe geoeffnet." to "グループを開きました。",
                "Beitrittsanfrage gesendet." to "参加リクエストを送信しました。",
                "Gruppenlink ist ungueltig." to "グループリンクが無効です。",
                "Gruppenlink konnte nicht geoeffnet werden." to "グループリンクを開けませんでした。",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "このグループリンクはもう利用できません。",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "これはあなた自身のグループです。あなたはすでに管理者です。"
            ),
            "ko" to mapOf(
                "Gruppenlink wird geoeffnet..." to "그룹 링크를 여는 중...",
                "Gruppe geoeffnet." to "그룹을 열었습니다.",
                "Beitrittsanfrage gesendet." to "참여 요청을 보냈습니다.",
                "Gruppenlink ist ungueltig." to "그룹 링크가 올바르지 않습니다.",
                "Gruppenlink konnte nicht geoeffnet werden." to "그룹 링크를 열 수 없습니다.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "이 그룹 링크는 더 이상 사용할 수 없습니다.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "내가 만든 그룹입니다. 이미 관리자입니다."
            ),
            "ru" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Открываем ссылку группы...",
                "Gruppe geoeffnet." to "Группа открыта.",
                "Beitrittsanfrage gesendet." to "Запрос на вступление отправлен.",
                "Gruppenlink ist ungueltig." to "Ссылка группы недействительна.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Не удалось открыть ссылку группы.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Эта ссылка группы больше недоступна.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Это ваша собственная группа. Вы уже являетесь её администратором."
            ),
            "ar" to mapOf(
                "Gruppenlink wird geoeffnet..." to "جارٍ فتح رابط المجموعة...",
                "Gruppe geoeffnet." to "تم فتح المجموعة.",
                "Beitrittsanfrage gesendet." to "تم إرسال طلب الانضمام.",
                "Gruppenlink ist ungueltig." to "رابط المجموعة غير صالح.",
                "Gruppenlink konnte nicht geoeffnet werden." to "تعذر فتح رابط المجموعة.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "لم يعد رابط المجموعة هذا متاحًا.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "هذه مجموعتك أنت. أنت مسؤولها بالفعل."
            ),
            "hi" to mapOf(
                "Gruppenlink wird geoeffnet..." to "ग्रुप लिंक खोला जा रहा है...",
                "Gruppe geoeffnet." to "ग्रुप खुल गया.",
                "Beitrittsanfrage gesendet." to "जुड़ने का अनुरोध भेजा गया.",
                "Gruppenlink ist ungueltig." to "ग्रुप लिंक अमान्य है।",
                "Gruppenlink konnte nicht geoeffnet werden." to "ग्रुप लिंक नहीं खोला जा सका।",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "यह ग्रुप लिंक अब उपलब्ध नहीं है।",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "यह आपका अपना समूह है। आप पहले से इसके व्यवस्थापक हैं।"
            ),
            "it" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Apertura del link del gruppo...",
                "Gruppe geoeffnet." to "Gruppo aperto.",
                "Beitrittsanfrage gesendet." to "Richiesta di accesso inviata.",
                "Gruppenlink ist ungueltig." to "Il link del gruppo non e valido.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Impossibile aprire il link del gruppo.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Questo link del gruppo non e piu disponibile.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Questo è il tuo gruppo. Sei già l’amministratore."
            ),
            "nl" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Groepslink wordt geopend...",
                "Gruppe geoeffnet." to "Groep geopend.",
                "Beitrittsanfrage gesendet." to "Deelnameverzoek verzonden.",
                "Gruppenlink ist ungueltig." to "De groepslink is ongeldig.",
                "Gruppenlink konnte nicht geoeffnet werden." to "De groepslink kon niet worden geopend.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Deze groepslink is niet meer beschikbaar.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Dit is je eigen groep. Je bent al beheerder."
            ),
            "pl" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Otwieranie linku grupy...",
                "Gruppe geoeffnet." to "Grupa otwarta.",
                "Beitrittsanfrage gesendet." to "Wysłano prośbę o dołączenie.",
                "Gruppenlink ist ungueltig." to "Link grupy jest nieprawidłowy.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Nie można otworzyć linku grupy.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Ten link grupy nie jest już dostępny.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "To jest Twoja własna grupa. Jesteś już jej administratorem."
            ),
            "tr" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Grup bağlantısı açılıyor...",
                "Gruppe geoeffnet." to "Grup açıldı.",
                "Beitrittsanfrage gesendet." to "Katılma isteği gönderildi.",
                "Gruppenlink ist ungueltig." to "Grup bağlantısı geçersiz.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Grup bağlantısı açılamadı.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Bu grup bağlantısı artık kullanılamıyor.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Bu sizin kendi grubunuz. Zaten yöneticisiniz."
            ),
            "el" to mapOf(
                "Gruppenlink wird geoeffnet..." to "Άνοιγμα συνδέσμου ομάδας...",
                "Gruppe geoeffnet." to "Η ομάδα άνοιξε.",
                "Beitrittsanfrage gesendet." to "Το αίτημα συμμετοχής στάλθηκε.",
                "Gruppenlink ist ungueltig." to "Ο σύνδεσμος ομάδας δεν είναι έγκυρος.",
                "Gruppenlink konnte nicht geoeffnet werden." to "Δεν ήταν δυνατό να ανοίξει ο σύνδεσμος ομάδας.",
                "Dieser Gruppenlink ist nicht mehr verfuegbar." to "Αυτός ο σύνδεσμος ομάδας δεν είναι πλέον διαθέσιμος.",
                "Das ist deine eigene Gruppe. Du bist bereits Administrator." to "Αυτή είναι η δική σου ομάδα. Είσαι ήδη ο διαχειριστής."
            )
        )
    }
}
