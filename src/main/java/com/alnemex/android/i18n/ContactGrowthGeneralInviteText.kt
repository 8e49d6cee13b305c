/*
 * Holds a fixed table of contact-invite and sharing texts, one record per locale, and picks the
 * record for the app's chosen language or, when none is set, the device locale. The list is turned
 * once into a map keyed by locale tag, with the two Chinese script entries re-keyed to region
 * tags. copy normalizes the chosen code through AlneMexTextExtraTranslations.normalizeCode before
 * the lookup and falls back to the English record when no key matches. supportedLanguageCodes
 * exposes the same map keys, so callers see region tags for Chinese rather than script tags.
 */
package com.alnemex.android.i18n

import java.util.Locale

/**
 * As a Kotlin object, the map below is built once, on first use of the object, and every caller
 * then shares that one read-only instance.
 */
object ContactGrowthGeneralInviteText {
    /**
     * Each record is built from positional arguments: a locale id followed by ten texts, so a new
     * language must list its texts in exactly the order of the ContactGrowthGeneralInviteCopy
     * parameters. associateBy keeps the last element for a repeated key, so a duplicate locale id,
     * or a new "zh-CN" or "zh-TW" entry colliding with the re-keyed Chinese ones, would silently
     * replace the earlier record. There are 20 records and 20 distinct keys.
     */
    private val copies = listOf(
        ContactGrowthGeneralInviteCopy("ar", "مرحبًا بك في AlneMex", "لقد أوصى لك أحدهم بـ AlneMex", "دردشات خاصة من دون رقم هاتف أو حساب بريد إلكتروني أو الوصول إلى جهات الاتصال.", "أوصِ بـ AlneMex", "المشاركة عبر", "ليس الآن", "دردشات خاصة من دون رقم هاتف أو حساب بريد إلكتروني. جرّب AlneMex:", "شارك رابط AlneMex الخالي من التتبّع.", "ابدأ استخدام AlneMex", "المشاركة غير متاحة حاليًا."),
        ContactGrowthGeneralInviteCopy("cs", "Vítejte v AlneMex", "Někdo vám doporučil AlneMex", "Soukromé chaty bez telefonního čísla, e-mailového účtu nebo přístupu ke kontaktům.", "Doporučit AlneMex", "Sdílet přes", "Teď ne", "Soukromé chaty bez telefonního čísla nebo e-mailového účtu. Vyzkoušejte AlneMex:", "Sdílejte odkaz AlneMex bez sledování.", "Spustit AlneMex", "Sdílení momentálně není k dispozici."),
        ContactGrowthGeneralInviteCopy("de", "Willkommen bei AlneMex", "AlneMex wurde dir empfohlen", "Private Chats ohne Telefonnummer, E-Mail-Konto oder Zugriff auf dein Adressbuch.", "AlneMex weiterempfehlen", "Teilen mit", "Nicht jetzt", "Private Chats ohne Telefonnummer oder E-Mail-Konto. Probiere AlneMex aus:", "Teile den trackingfreien AlneMex-Link.", "AlneMex starten", "Teilen ist derzeit nicht verfügbar."),
        ContactGrowthGeneralInviteCopy("el", "Καλώς ήρθατε στο AlneMex", "Κάποιος σας πρότεινε το AlneMex", "Ιδιωτικές συνομιλίες χωρίς αριθμό τηλεφώνου, λογαριασμό email ή πρόσβαση στις επαφές.", "Προτείνετε το AlneMex", "Κοινοποίηση μέσω", "Όχι τώρα", "Ιδιωτικές συνομιλίες χωρίς αριθμό τηλεφώνου ή λογαριασμό email. Δοκιμάστε το AlneMex:", "Μοιραστείτε τον σύνδεσμο AlneMex χωρίς παρακολούθηση.", "Ξεκινήστε το AlneMex", "Η κοινοποίηση δεν είναι διαθέσιμη αυτή τη στιγμή."),
        ContactGrowthGeneralInviteCopy("en", "Welcome to AlneMex", "AlneMex was recommended to you", "Private chats without a phone number, email account, or address book access.", "Recommend AlneMex", "Share with", "Not now", "Private chats without a phone number or email account. Try AlneMex:", "Share the tracking-free AlneMex link.", "Start AlneMex", "Sharing is currently unavailable."),
        ContactGrowthGeneralInviteCopy("es", "Te damos la bienvenida a AlneMex", "Te han recomendado AlneMex", "Chats privados sin número de teléfono, cuenta de correo electrónico ni acceso a la agenda.", "Recomendar AlneMex", "Compartir con", "Ahora no", "Chats privados sin número de teléfono ni cuenta de correo electrónico. Prueba AlneMex:", "Comparte el enlace de AlneMex sin seguimiento.", "Empezar con AlneMex", "No se puede compartir en este momento."),
        ContactGrowthGeneralInviteCopy("fr", "Bienvenue sur AlneMex", "AlneMex vous a été recommandé", "Des discussions privées sans numéro de téléphone, compte e-mail ni accès au carnet d’adresses.", "Recommander AlneMex", "Partager avec", "Pas maintenant", "Des discussions privées sans numéro de téléphone ni compte e-mail. Essayez AlneMex :", "Partagez le lien AlneMex sans suivi.", "Démarrer AlneMex", "Le partage est actuellement indisponible."),
        ContactGrowthGeneralInviteCopy("hi", "AlneMex में आपका स्वागत है", "किसी ने आपको AlneMex सुझाया है", "फ़ोन नंबर, ईमेल खाते या संपर्क सूची की पहुँच के बिना निजी चैट।", "AlneMex सुझाएँ", "इसके साथ साझा करें", "अभी नहीं", "फ़ोन नंबर या ईमेल खाते के बिना निजी चैट। AlneMex आज़माएँ:", "बिना ट्रैकिंग वाला AlneMex लिंक साझा करें।", "AlneMex शुरू करें", "अभी साझा करना उपलब्ध नहीं है।"),
        ContactGrowthGeneralInviteCopy("it", "Ti diamo il benvenuto su AlneMex", "Ti hanno consigliato AlneMex", "Chat private senza numero di telefono, account e-mail o accesso alla rubrica.", "Consiglia AlneMex", "Condividi con", "Non ora", "Chat private senza numero di telefono o account e-mail. Prova AlneMex:", "Condividi il link AlneMex senza tracciamento.", "Inizia con AlneMex", "La condivisione non è al momento disponibile."),
        ContactGrowthGeneralInviteCopy("ja", "KBeamへようこそ", "KBeamをおすすめされています", "電話番号、メールアカウント、連絡先へのアクセスなしでプライベートにチャットできます。", "KBeamをすすめる", "共有先", "今はしない", "電話番号やメールアカウントなしでプライベートにチャット。KBeamを試してみてください：", "追跡情報のないKBeamリンクを共有します。", "KBeamを始める", "現在共有できません。"),
        ContactGrowthGeneralInviteCopy("ko", "KBeam에 오신 것을 환영합니다", "KBeam을 추천받았습니다", "전화번호, 이메일 계정 또는 주소록 접근 없이 비공개로 채팅하세요.", "AlneMex 추천하기", "공유 대상", "나중에", "전화번호나 이메일 계정 없이 비공개로 채팅하세요. KBeam을 사용해 보세요:", "추적 정보가 없는 AlneMex 링크를 공유하세요.", "AlneMex 시작하기", "현재 공유할 수 없습니다."),
        ContactGrowthGeneralInviteCopy("nl", "Welkom bij AlneMex", "AlneMex is je aanbevolen", "Privéchats zonder telefoonnummer, e-mailaccount of toegang tot je adresboek.", "AlneMex aanbevelen", "Delen met", "Niet nu", "Privéchats zonder telefoonnummer of e-mailaccount. Probeer AlneMex:", "Deel de AlneMex-link zonder tracking.", "AlneMex starten", "Delen is momenteel niet beschikbaar."),
        ContactGrowthGeneralInviteCopy("pl", "Witamy w AlneMex", "Ktoś polecił Ci AlneMex", "Prywatne czaty bez numeru telefonu, konta e-mail ani dostępu do książki adresowej.", "Poleć AlneMex", "Udostępnij przez", "Nie teraz", "Prywatne czaty bez numeru telefonu ani konta e-mail. Wypróbuj AlneMex:", "Udostępnij link AlneMex bez śledzenia.", "Uruchom AlneMex", "Udostępnianie jest teraz niedostępne."),
        ContactGrowthGeneralInviteCopy("pt-BR", "Boas-vindas ao AlneMex", "Recomendaram o AlneMex para você", "Conversas privadas sem número de telefone, conta de e-mail ou acesso aos contatos.", "Recomendar o AlneMex", "Compartilhar com", "Agora não", "Conversas privadas sem número de telefone nem conta de e-mail. Experimente o AlneMex:", "Compartilhe o link do AlneMex sem rastreamento.", "Iniciar o AlneMex", "Não é possível compartilhar no momento."),
        ContactGrowthGeneralInviteCopy("pt-PT", "Boas-vindas ao AlneMex", "Recomendaram-lhe o AlneMex", "Conversas privadas sem número de telefone, conta de e-mail ou acesso aos contactos.", "Recomendar o AlneMex", "Partilhar com", "Agora não", "Conversas privadas sem número de telefone nem conta de e-mail. Experimente o AlneMex:", "Partilhe a ligação do AlneMex sem rastreio.", "Iniciar o AlneMex", "De momento, não é possível partilhar."),
        ContactGrowthGeneralInviteCopy("ru", "Добро пожаловать в AlneMex", "Вам порекомендовали AlneMex", "Приватные чаты без номера телефона, учётной записи электронной почты и доступа к адресной книге.", "Рекомендовать AlneMex", "Поделиться через", "Не сейчас", "Приватные чаты без номера телефона и учётной записи электронной почты. Попробуйте AlneMex:", "Поделитесь ссылкой AlneMex без отслеживания.", "Начать работу с AlneMex", "Сейчас поделиться не удалось."),
        ContactGrowthGeneralInviteCopy("sk", "Vitajte v AlneMex", "Niekto vám odporučil AlneMex", "Súkromné chaty bez telefónneho čísla, e-mailového účtu alebo prístupu ku kontaktom.", "Odporučiť AlneMex", "Zdieľať cez", "Teraz nie", "Súkromné chaty bez telefónneho čísla alebo e-mailového účtu. Vyskúšajte AlneMex:", "Zdieľajte odkaz AlneMex bez sledovania.", "Spustiť AlneMex", "Zdieľanie momentálne nie je k dispozícii."),
        ContactGrowthGeneralInviteCopy("tr", "AlneMex’e hoş geldiniz", "AlneMex size önerildi", "Telefon numarası, e-posta hesabı veya adres defteri erişimi olmadan özel sohbetler.", "AlneMex’i öner", "Şununla paylaş", "Şimdi değil", "Telefon numarası veya e-posta hesabı olmadan özel sohbetler. AlneMex’i deneyin:", "Takip içermeyen AlneMex bağlantısını paylaşın.", "AlneMex’i başlat", "Paylaşım şu anda kullanılamıyor."),
        ContactGrowthGeneralInviteCopy("zh-Hans", "欢迎使用 AlneMex", "有人向你推荐了 AlneMex", "无需电话号码、电子邮件账户或通讯录访问权限的私密聊天。", "推荐 AlneMex", "分享至", "暂不", "无需电话号码或电子邮件账户的私密聊天。试试 AlneMex：", "分享不含追踪信息的 AlneMex 链接。", "开始使用 AlneMex", "目前无法分享。"),
        ContactGrowthGeneralInviteCopy("zh-Hant", "歡迎使用 AlneMex", "有人向你推薦了 AlneMex", "無需電話號碼、電子郵件帳戶或通訊錄存取權限的私人聊天。", "推薦 AlneMex", "分享至", "暫時不要", "無需電話號碼或電子郵件帳戶的私人聊天。試試 AlneMex：", "分享不含追蹤資訊的 AlneMex 連結。", "開始使用 AlneMex", "目前無法分享。")
    ).associateBy {
        // Chinese script variants are keyed by their region tags
        when (it.localeId) {
            "zh-Hans" -> "zh-CN"
            "zh-Hant" -> "zh-TW"
            else -> it.localeId
        }
    }

    /**
     * The default tag is read from Locale.getDefault() on every call that omits it, so a change of
     * the default locale shows up on the next call. Passing a tag explicitly makes the result
     * independent of the device.
     */
    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag()
    ): ContactGrowthGeneralInviteCopy {
        // A null language.code means no explicit app language, and the system tag is used instead.
        // Whatever normalizeCode returns must equal a map key exactly, because the lookup is plain
        // string equality. For example, a result of "zh-CN" finds the zh-Hans record. A result of
        // "zh-Hans" finds nothing, because that id was re-keyed, and it falls back to English.
        val code = AlneMexTextExtraTranslations.normalizeCode(language.code ?: systemLanguageTag)
        // Any code without a matching key, such as a normalized "sv", gets the English record.
        // getValue would throw NoSuchElementException only if the "en" record were removed from
        // the list, so that entry must stay for the fallback to work.
        return copies[code] ?: copies.getValue("en")
    }

    /**
     * The getter returns the key set of the read-only map on each access. It has 20 entries, with
     * "zh-CN" and "zh-TW" in place of the script ids, so it matches what copy can resolve without
     * falling back.
     */
    val supportedLanguageCodes: Set<String>
        get() = copies.keys
}
