/*
 * Holds the localized text for the first-run, identity setup and empty-chat screens, and hands one
 * complete set of strings to the UI for a chosen language. Every entry is built once into a
 * read-only map keyed by language tag, and nothing changes it afterward. A lookup takes the app's
 * language setting, falls back to the device locale tag when that setting has no code, normalizes
 * the result, and reads the map. Any code with no matching entry gets the English set, so callers
 * always receive a full copy object and never null. The same map's keys are also exposed as the
 * set of supported language codes.
 */
package com.alnemex.android.i18n

import java.util.Locale

/**
 * A Kotlin object, so its map is built once per process the first time any member is read, then
 * shared by all callers without further work. It keeps no mutable state, so concurrent reads need
 * no locking.
 */
object ContactGrowthFirstRunText {
    /**
     * Each entry is a complete set of strings for one language, passed by named arguments so every
     * field is filled. associateBy turns the list into a map keyed by the tag chosen below. If two
     * entries ever produced the same key, the later one would replace the earlier without any
     * error, so each key must stay distinct. The returned map keeps the list's order, which also
     * fixes the iteration order of supportedLanguageCodes. A new language is only found if its key
     * matches, character for character, the code that normalizeCode returns for it.
     */
    private val copies = listOf(
        ContactGrowthFirstRunCopy(
            localeId = "ar", loadingIdentity = "جارٍ تحميل هويتك التشفيرية…", firstRunTitle = "مرحبًا بك في AlneMex",
            firstRunBody = "دردشات خاصة دون رقم هاتف أو حساب بريد إلكتروني. أنت المتحكم.", firstRunNoPhone = "دون رقم هاتف",
            firstRunNoEmail = "دون حساب بريد إلكتروني", firstRunEncrypted = "دردشات مشفّرة من طرف إلى طرف",
            firstRunStart = "ابدأ استخدام AlneMex", firstRunRestore = "استعادة هوية تشفيرية موجودة", firstRunPrivacy = "الخصوصية والأمان",
            identityCreateTitle = "سعداء بوجودك هنا.",
            identityCreateBody = "أنشئ هويتك التشفيرية على AlneMex. تبقى على جهازك وتحمي دردشاتك الخاصة.",
            identityCreateAction = "إنشاء هوية تشفيرية", identityRestoreAction = "استعادة",
            identityBackupTitle = "أمّن هويتك التشفيرية", identityBackupBody = "احتفظ بعبارة الاسترداد في مكان آمن أو استعد نسخة AlneMex احتياطية مشفّرة.",
            identityReadyTitle = "هويتك التشفيرية جاهزة",
            identityReadyBody = "يمكنك الآن التواصل مع الآخرين وبدء دردشات خاصة.",
            identityReadyCheckInvite = "التحقق من الدعوة", identityReadyExplore = "استكشف AlneMex",
            emptyTitle = "تبدأ دردشاتك هنا", emptyBody = "أضف شخصًا تعرفه أو أوصِ بـ AlneMex دون رفع دفتر عناوينك.",
            actionInviteFriend = "دعوة صديق", actionSharePublicContact = "مشاركة جهة الاتصال العامة", actionRecommendAlneMex = "التوصية بـ AlneMex",
            actionOpenLinkOrQr = "فتح رابط أو رمز QR", actionPrivacy = "الخصوصية والأمان",
            consentNote = "لا يتطلب AlneMex رقم هاتف أو عنوان بريد إلكتروني، ولا يرفع دفتر عناوينك، ولا يفحص محتوى الرسائل على جهاز العميل."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "cs", loadingIdentity = "Načítání vaší kryptografické identity…",
            firstRunTitle = "Vítejte v AlneMex",
            firstRunBody = "Soukromé chaty bez telefonního čísla nebo e-mailového účtu. Kontrolu máte vy.",
            firstRunNoPhone = "Bez telefonního čísla", firstRunNoEmail = "Bez e-mailového účtu", firstRunEncrypted = "Chaty s koncovým šifrováním",
            firstRunStart = "Spustit AlneMex", firstRunRestore = "Obnovit existující kryptografickou identitu",
            firstRunPrivacy = "Soukromí a zabezpečení", identityCreateTitle = "Jsme rádi, že jste tady.",
            identityCreateBody = "Vytvořte si kryptografickou identitu AlneMex. Zůstává ve vašem zařízení a chrání vaše soukromé chaty.",
            identityCreateAction = "Vytvořit kryptografickou identitu", identityRestoreAction = "Obnovit",
            identityBackupTitle = "Zabezpečte svou kryptografickou identitu",
            identityBackupBody = "Uložte si bezpečně frázi pro obnovení nebo obnovte šifrovanou zálohu AlneMex.",
            identityReadyTitle = "Vaše kryptografická identita je připravena",
            identityReadyBody = "Nyní se můžete spojit s ostatními a zahájit soukromé chaty.",
            identityReadyCheckInvite = "Zkontrolovat pozvánku", identityReadyExplore = "Prozkoumat AlneMex",
            emptyTitle = "Vaše chaty začínají zde",
            emptyBody = "Přidejte někoho, koho znáte, nebo doporučte AlneMex bez nahrání adresáře.",
            actionInviteFriend = "Pozvat přítele", actionSharePublicContact = "Sdílet veřejný kontakt", actionRecommendAlneMex = "Doporučit AlneMex",
            actionOpenLinkOrQr = "Otevřít odkaz nebo QR kód", actionPrivacy = "Soukromí a zabezpečení",
            consentNote = "AlneMex nevyžaduje telefonní číslo ani e-mailovou adresu, nenahrává váš adresář a na klientovi nekontroluje obsah zpráv."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "de", loadingIdentity = "Deine Kryptografische Identität wird geladen…",
            firstRunTitle = "Willkommen bei AlneMex",
            firstRunBody = "Private Chats ohne Telefonnummer oder E-Mail-Konto. Du behältst die Kontrolle.",
            firstRunNoPhone = "Keine Telefonnummer", firstRunNoEmail = "Kein E-Mail-Konto",
            firstRunEncrypted = "Ende-zu-Ende-verschlüsselte Chats", firstRunStart = "AlneMex starten",
            firstRunRestore = "Vorhandene Kryptografische Identität wiederherstellen",
            firstRunPrivacy = "Datenschutz und Sicherheit", identityCreateTitle = "Schön, dass du da bist.",
            identityCreateBody = "Erstelle deine Kryptografische Identität für AlneMex. Sie bleibt auf deinem Gerät und schützt deine privaten Chats.",
            identityCreateAction = "Kryptografische Identität erstellen", identityRestoreAction = "Wiederherstellen",
            identityBackupTitle = "Deine Kryptografische Identität sichern",
            identityBackupBody = "Bewahre deine Wiederherstellungsphrase sicher auf oder stelle ein verschlüsseltes AlneMex-Backup wieder her.",
            identityReadyTitle = "Deine Kryptografische Identität ist bereit",
            identityReadyBody = "Du kannst dich jetzt mit anderen verbinden und private Chats starten.",
            identityReadyCheckInvite = "Einladung prüfen", identityReadyExplore = "AlneMex entdecken",
            emptyTitle = "Deine Chats beginnen hier",
            emptyBody = "Füge jemanden hinzu, den du kennst, oder empfehle AlneMex, ohne dein Adressbuch hochzuladen.",
            actionInviteFriend = "Freund einladen", actionSharePublicContact = "Öffentlichen Kontakt teilen", actionRecommendAlneMex = "AlneMex weiterempfehlen",
            actionOpenLinkOrQr = "Link oder QR-Code öffnen", actionPrivacy = "Datenschutz und Sicherheit",
            consentNote = "AlneMex benötigt keine Telefonnummer und keine E-Mail-Adresse, lädt dein Adressbuch nicht hoch und scannt Nachrichteninhalte nicht auf dem Client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "el",
            loadingIdentity = "Φόρτωση της κρυπτογραφικής σας ταυτότητας…",
            firstRunTitle = "Καλώς ήρθατε στο AlneMex",
            firstRunBody = "Ιδιωτικές συνομιλίες χωρίς αριθμό τηλεφώνου ή λογαριασμό email. Εσείς έχετε τον έλεγχο.",
            firstRunNoPhone = "Χωρίς αριθμό τηλεφώνου", firstRunNoEmail = "Χωρίς λογαριασμό email",
            firstRunEncrypted = "Συνομιλίες με κρυπτογράφηση από άκρο σε άκρο", firstRunStart = "Ξεκινήστε το AlneMex",
            firstRunRestore = "Επαναφορά υπάρχουσας κρυπτογραφικής ταυτότητας",
            firstRunPrivacy = "Απόρρητο και ασφάλεια", identityCreateTitle = "Χαιρόμαστε που είστε εδώ.",
            identityCreateBody = "Δημιουργήστε την κρυπτογραφική σας ταυτότητα στο AlneMex. Παραμένει στη συσκευή σας και προστατεύει τις ιδιωτικές σας συνομιλίες.",
            identityCreateAction = "Δημιουργία κρυπτογραφικής ταυτότητας", identityRestoreAction = "Επαναφορά",
            identityBackupTitle = "Ασφαλίστε την κρυπτογραφική σας ταυτότητα",
            identityBackupBody = "Φυλάξτε τη φράση ανάκτησης με ασφάλεια ή επαναφέρετε ένα κρυπτογραφημένο αντίγραφο ασφαλείας AlneMex.",
            identityReadyTitle = "Η κρυπτογραφική σας ταυτότητα είναι έτοιμη",
            identityReadyBody = "Μπορείτε τώρα να συνδεθείτε με άλλους και να ξεκινήσετε ιδιωτικές συνομιλίες.",
            identityReadyCheckInvite = "Έλεγχος πρόσκλησης", identityReadyExplore = "Εξερευνήστε το AlneMex",
            emptyTitle = "Οι συνομιλίες σας ξεκινούν εδώ",
            emptyBody = "Προσθέστε κάποιον που γνωρίζετε ή προτείνετε το AlneMex χωρίς να ανεβάσετε το βιβλίο διευθύνσεών σας.",
            actionInviteFriend = "Πρόσκληση φίλου", actionSharePublicContact = "Κοινοποίηση δημόσιας επαφής", actionRecommendAlneMex = "Προτείνετε το AlneMex",
            actionOpenLinkOrQr = "Άνοιγμα συνδέσμου ή κωδικού QR", actionPrivacy = "Απόρρητο και ασφάλεια",
            consentNote = "Το AlneMex δεν απαιτεί αριθμό τηλεφώνου ή διεύθυνση email, δεν ανεβάζει το βιβλίο διευθύνσεών σας και δεν σαρώνει το περιεχόμενο μηνυμάτων στη συσκευή-πελάτη."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "en", loadingIdentity = "Loading your cryptographic identity…",
            firstRunTitle = "Welcome to AlneMex",
            firstRunBody = "Private chats without a phone number or email account. You stay in control.",
            firstRunNoPhone = "No phone number", firstRunNoEmail = "No email account",
            firstRunEncrypted = "End-to-end encrypted chats", firstRunStart = "Start AlneMex",
            firstRunRestore = "Restore existing cryptographic identity", firstRunPrivacy = "Privacy and security",
            identityCreateTitle = "Great to have you here.",
            identityCreateBody = "Create your AlneMex cryptographic identity. It stays on your device and protects your private chats.",
            identityCreateAction = "Create cryptographic identity", identityRestoreAction = "Restore",
            identityBackupTitle = "Secure your cryptographic identity",
            identityBackupBody = "Keep your recovery phrase safe or restore an encrypted AlneMex backup.",
            identityReadyTitle = "Your cryptographic identity is ready",
            identityReadyBody = "You can now connect with people and start private chats.",
            identityReadyCheckInvite = "Check invitation", identityReadyExplore = "Explore AlneMex",
            emptyTitle = "Your chats start here",
            emptyBody = "Add someone you know or recommend AlneMex without uploading your address book.",
            actionInviteFriend = "Invite a friend", actionSharePublicContact = "Share public contact", actionRecommendAlneMex = "Recommend AlneMex",
            actionOpenLinkOrQr = "Open link or QR code", actionPrivacy = "Privacy and security",
            consentNote = "AlneMex does not require a phone number or email address, does not upload your address book, and does not scan message content on the client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "es", loadingIdentity = "Cargando tu identidad criptográfica…",
            firstRunTitle = "Te damos la bienvenida a AlneMex",
            firstRunBody = "Chats privados sin número de teléfono ni cuenta de correo electrónico. Tú mantienes el control.",
            firstRunNoPhone = "Sin número de teléfono", firstRunNoEmail = "Sin cuenta de correo electrónico",
            firstRunEncrypted = "Chats cifrados de extremo a extremo", firstRunStart = "Empezar con AlneMex",
            firstRunRestore = "Restaurar una identidad criptográfica existente", firstRunPrivacy = "Privacidad y seguridad",
            identityCreateTitle = "Nos alegra tenerte aquí.",
            identityCreateBody = "Crea tu identidad criptográfica de AlneMex. Permanece en tu dispositivo y protege tus chats privados.",
            identityCreateAction = "Crear identidad criptográfica", identityRestoreAction = "Restaurar",
            identityBackupTitle = "Protege tu identidad criptográfica",
            identityBackupBody = "Guarda tu frase de recuperación en un lugar seguro o restaura una copia de seguridad cifrada de AlneMex.",
            identityReadyTitle = "Tu identidad criptográfica está lista",
            identityReadyBody = "Ahora puedes conectar con otras personas e iniciar chats privados.",
            identityReadyCheckInvite = "Revisar invitación", identityReadyExplore = "Explorar AlneMex",
            emptyTitle = "Tus chats empiezan aquí",
            emptyBody = "Añade a alguien que conozcas o recomienda AlneMex sin subir tu agenda.",
            actionInviteFriend = "Invitar a un amigo", actionSharePublicContact = "Compartir contacto público", actionRecommendAlneMex = "Recomendar AlneMex",
            actionOpenLinkOrQr = "Abrir enlace o código QR", actionPrivacy = "Privacidad y seguridad",
            consentNote = "AlneMex no requiere número de teléfono ni dirección de correo electrónico, no sube tu agenda y no escanea el contenido de los mensajes en el cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "fr", loadingIdentity = "Chargement de votre identité cryptographique…",
            firstRunTitle = "Bienvenue sur AlneMex",
            firstRunBody = "Des discussions privées sans numéro de téléphone ni compte e-mail. Vous gardez le contrôle.",
            firstRunNoPhone = "Sans numéro de téléphone", firstRunNoEmail = "Sans compte e-mail",
            firstRunEncrypted = "Discussions chiffrées de bout en bout", firstRunStart = "Démarrer AlneMex",
            firstRunRestore = "Restaurer une identité cryptographique existante", firstRunPrivacy = "Confidentialité et sécurité",
            identityCreateTitle = "Ravi de vous accueillir.",
            identityCreateBody = "Créez votre identité cryptographique AlneMex. Elle reste sur votre appareil et protège vos discussions privées.",
            identityCreateAction = "Créer une identité cryptographique", identityRestoreAction = "Restaurer",
            identityBackupTitle = "Protégez votre identité cryptographique",
            identityBackupBody = "Conservez votre phrase de récupération en lieu sûr ou restaurez une sauvegarde AlneMex chiffrée.",
            identityReadyTitle = "Votre identité cryptographique est prête",
            identityReadyBody = "Vous pouvez maintenant vous connecter à d’autres personnes et démarrer des discussions privées.",
            identityReadyCheckInvite = "Vérifier l’invitation", identityReadyExplore = "Découvrir AlneMex",
            emptyTitle = "Vos discussions commencent ici",
            emptyBody = "Ajoutez une personne que vous connaissez ou recommandez AlneMex sans téléverser votre carnet d’adresses.",
            actionInviteFriend = "Inviter un ami", actionSharePublicContact = "Partager le contact public", actionRecommendAlneMex = "Recommander AlneMex",
            actionOpenLinkOrQr = "Ouvrir un lien ou un code QR", actionPrivacy = "Confidentialité et sécurité",
            consentNote = "AlneMex ne demande ni numéro de téléphone ni adresse e-mail, ne téléverse pas votre carnet d’adresses et n’analyse pas le contenu des messages sur le client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "hi",
            loadingIdentity = "आपकी क्रिप्टोग्राफ़िक पहचान लोड हो रही है…",
            firstRunTitle = "AlneMex में आपका स्वागत है",
            firstRunBody = "फ़ोन नंबर या ईमेल खाते के बिना निजी चैट। नियंत्रण आपके हाथ में रहता है।",
            firstRunNoPhone = "फ़ोन नंबर की ज़रूरत नहीं", firstRunNoEmail = "ईमेल खाते की ज़रूरत नहीं",
            firstRunEncrypted = "एंड-टू-एंड एन्क्रिप्टेड चैट", firstRunStart = "AlneMex शुरू करें",
            firstRunRestore = "मौजूदा क्रिप्टोग्राफ़िक पहचान बहाल करें", firstRunPrivacy = "गोपनीयता और सुरक्षा",
            identityCreateTitle = "आपका यहाँ होना अच्छा लगा।",
            identityCreateBody = "अपनी AlneMex क्रिप्टोग्राफ़िक पहचान बनाएँ। यह आपके डिवाइस पर रहती है और आपकी निजी चैट की सुरक्षा करती है।",
            identityCreateAction = "क्रिप्टोग्राफ़िक पहचान बनाएँ", identityRestoreAction = "पुनर्स्थापित करें",
            identityBackupTitle = "अपनी क्रिप्टोग्राफ़िक पहचान सुरक्षित करें",
            identityBackupBody = "अपना रिकवरी वाक्यांश सुरक्षित रखें या एन्क्रिप्टेड AlneMex बैकअप बहाल करें।",
            identityReadyTitle = "आपकी क्रिप्टोग्राफ़िक पहचान तैयार है",
            identityReadyBody = "अब आप लोगों से जुड़ सकते हैं और निजी चैट शुरू कर सकते हैं।",
            identityReadyCheckInvite = "आमंत्रण देखें", identityReadyExplore = "AlneMex एक्सप्लोर करें",
            emptyTitle = "आपकी चैट यहाँ से शुरू होती हैं",
            emptyBody = "अपनी पता पुस्तिका अपलोड किए बिना किसी परिचित को जोड़ें या AlneMex सुझाएँ।",
            actionInviteFriend = "मित्र को आमंत्रित करें", actionSharePublicContact = "सार्वजनिक संपर्क साझा करें", actionRecommendAlneMex = "AlneMex सुझाएँ",
            actionOpenLinkOrQr = "लिंक या QR कोड खोलें", actionPrivacy = "गोपनीयता और सुरक्षा",
            consentNote = "AlneMex को फ़ोन नंबर या ईमेल पते की ज़रूरत नहीं होती, यह आपकी पता पुस्तिका अपलोड नहीं करता और क्लाइंट पर संदेशों की सामग्री स्कैन नहीं करता।"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "it", loadingIdentity = "Caricamento della tua identità crittografica…",
            firstRunTitle = "Ti diamo il benvenuto su AlneMex",
            firstRunBody = "Chat private senza numero di telefono o account e-mail. Il controllo resta a te.",
            firstRunNoPhone = "Nessun numero di telefono", firstRunNoEmail = "Nessun account e-mail",
            firstRunEncrypted = "Chat crittografate end-to-end", firstRunStart = "Inizia con AlneMex",
            firstRunRestore = "Ripristina un’identità crittografica esistente", firstRunPrivacy = "Privacy e sicurezza",
            identityCreateTitle = "È bello averti qui.",
            identityCreateBody = "Crea la tua identità crittografica AlneMex. Resta sul tuo dispositivo e protegge le tue chat private.",
            identityCreateAction = "Crea identità crittografica", identityRestoreAction = "Ripristina",
            identityBackupTitle = "Proteggi la tua identità crittografica",
            identityBackupBody = "Conserva al sicuro la frase di recupero o ripristina un backup AlneMex crittografato.",
            identityReadyTitle = "La tua identità crittografica è pronta",
            identityReadyBody = "Ora puoi connetterti con altre persone e iniziare chat private.",
            identityReadyCheckInvite = "Controlla invito", identityReadyExplore = "Esplora AlneMex",
            emptyTitle = "Le tue chat iniziano qui",
            emptyBody = "Aggiungi una persona che conosci o consiglia AlneMex senza caricare la rubrica.",
            actionInviteFriend = "Invita un amico", actionSharePublicContact = "Condividi contatto pubblico", actionRecommendAlneMex = "Consiglia AlneMex",
            actionOpenLinkOrQr = "Apri link o codice QR", actionPrivacy = "Privacy e sicurezza",
            consentNote = "AlneMex non richiede un numero di telefono o un indirizzo e-mail, non carica la tua rubrica e non analizza il contenuto dei messaggi sul client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ja",
            loadingIdentity = "暗号学的アイデンティティを読み込んでいます…",
            firstRunTitle = "KBeamへようこそ",
            firstRunBody = "電話番号やメールアカウントなしでプライベートにチャット。管理するのはあなたです。",
            firstRunNoPhone = "電話番号は不要", firstRunNoEmail = "メールアカウントは不要",
            firstRunEncrypted = "エンドツーエンド暗号化チャット", firstRunStart = "KBeamを始める",
            firstRunRestore = "既存の暗号学的アイデンティティを復元", firstRunPrivacy = "プライバシーとセキュリティ",
            identityCreateTitle = "ようこそ。",
            identityCreateBody = "KBeamの暗号学的アイデンティティを作成しましょう。デバイス上に保持され、プライベートチャットを保護します。",
            identityCreateAction = "暗号学的アイデンティティを作成", identityRestoreAction = "復元",
            identityBackupTitle = "暗号学的アイデンティティを保護",
            identityBackupBody = "復元フレーズを安全に保管するか、暗号化されたKBeamバックアップを復元してください。",
            identityReadyTitle = "暗号学的アイデンティティの準備ができました",
            identityReadyBody = "他の人とつながり、プライベートチャットを始められます。", identityReadyCheckInvite = "招待を確認",
            identityReadyExplore = "KBeamを見る", emptyTitle = "チャットはここから始まります",
            emptyBody = "アドレス帳をアップロードせず、知り合いを追加したりKBeamをすすめたりできます。",
            actionInviteFriend = "友達を招待", actionSharePublicContact = "公開連絡先を共有", actionRecommendAlneMex = "KBeamをすすめる",
            actionOpenLinkOrQr = "リンクまたはQRコードを開く", actionPrivacy = "プライバシーとセキュリティ",
            consentNote = "KBeamは電話番号やメールアドレスを必要とせず、アドレス帳をアップロードせず、クライアント上でメッセージ内容をスキャンしません。"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ko",
            loadingIdentity = "암호학적 신원을 불러오는 중…",
            firstRunTitle = "KBeam에 오신 것을 환영합니다",
            firstRunBody = "전화번호나 이메일 계정 없이 비공개로 채팅하세요. 제어권은 내게 있습니다.",
            firstRunNoPhone = "전화번호 불필요", firstRunNoEmail = "이메일 계정 불필요",
            firstRunEncrypted = "종단 간 암호화 채팅", firstRunStart = "AlneMex 시작하기",
            firstRunRestore = "기존 암호학적 신원 복원", firstRunPrivacy = "개인정보 보호 및 보안",
            identityCreateTitle = "함께하게 되어 반가워요.",
            identityCreateBody = "AlneMex 암호학적 신원을 만드세요. 신원은 기기에 보관되며 비공개 채팅을 보호합니다.",
            identityCreateAction = "암호학적 신원 만들기", identityRestoreAction = "복원",
            identityBackupTitle = "암호학적 신원 보호하기",
            identityBackupBody = "복구 문구를 안전하게 보관하거나 암호화된 AlneMex 백업을 복원하세요.",
            identityReadyTitle = "암호학적 신원이 준비되었습니다",
            identityReadyBody = "이제 다른 사람과 연결하고 비공개 채팅을 시작할 수 있습니다.", identityReadyCheckInvite = "초대 확인",
            identityReadyExplore = "AlneMex 둘러보기", emptyTitle = "채팅은 여기에서 시작됩니다",
            emptyBody = "주소록을 업로드하지 않고 아는 사람을 추가하거나 KBeam을 추천하세요.",
            actionInviteFriend = "친구 초대", actionSharePublicContact = "공개 연락처 공유", actionRecommendAlneMex = "AlneMex 추천",
            actionOpenLinkOrQr = "링크 또는 QR 코드 열기", actionPrivacy = "개인정보 보호 및 보안",
            consentNote = "KBeam은 전화번호나 이메일 주소를 요구하지 않고 주소록을 업로드하지 않으며 클라이언트에서 메시지 내용을 스캔하지 않습니다."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "nl", loadingIdentity = "Je cryptografische identiteit wordt geladen…",
            firstRunTitle = "Welkom bij AlneMex", firstRunBody = "Privéchats zonder telefoonnummer of e-mailaccount. Jij houdt de controle.",
            firstRunNoPhone = "Geen telefoonnummer", firstRunNoEmail = "Geen e-mailaccount", firstRunEncrypted = "End-to-end versleutelde chats",
            firstRunStart = "AlneMex starten", firstRunRestore = "Bestaande cryptografische identiteit herstellen",
            firstRunPrivacy = "Privacy en beveiliging", identityCreateTitle = "Fijn dat je er bent.",
            identityCreateBody = "Maak je cryptografische AlneMex-identiteit. Die blijft op je apparaat en beschermt je privéchats.",
            identityCreateAction = "Cryptografische identiteit maken", identityRestoreAction = "Herstellen",
            identityBackupTitle = "Beveilig je cryptografische identiteit",
            identityBackupBody = "Bewaar je herstelzin veilig of herstel een versleutelde AlneMex-back-up.",
            identityReadyTitle = "Je cryptografische identiteit is klaar",
            identityReadyBody = "Je kunt nu met anderen verbinden en privéchats starten.", identityReadyCheckInvite = "Uitnodiging bekijken",
            identityReadyExplore = "AlneMex ontdekken", emptyTitle = "Je chats beginnen hier",
            emptyBody = "Voeg iemand toe die je kent of beveel AlneMex aan zonder je adresboek te uploaden.",
            actionInviteFriend = "Een vriend uitnodigen", actionSharePublicContact = "Openbaar contact delen", actionRecommendAlneMex = "AlneMex aanbevelen",
            actionOpenLinkOrQr = "Link of QR-code openen", actionPrivacy = "Privacy en beveiliging",
            consentNote = "AlneMex vereist geen telefoonnummer of e-mailadres, uploadt je adresboek niet en scant geen berichtinhoud op de client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pl", loadingIdentity = "Ładowanie Twojej tożsamości kryptograficznej…",
            firstRunTitle = "Witamy w AlneMex",
            firstRunBody = "Prywatne czaty bez numeru telefonu lub konta e-mail. Zachowujesz kontrolę.",
            firstRunNoPhone = "Bez numeru telefonu", firstRunNoEmail = "Bez konta e-mail",
            firstRunEncrypted = "Czaty szyfrowane metodą end-to-end", firstRunStart = "Uruchom AlneMex",
            firstRunRestore = "Przywróć istniejącą tożsamość kryptograficzną", firstRunPrivacy = "Prywatność i bezpieczeństwo",
            identityCreateTitle = "Miło, że tu jesteś.",
            identityCreateBody = "Utwórz swoją tożsamość kryptograficzną AlneMex. Pozostaje ona na urządzeniu i chroni prywatne czaty.",
            identityCreateAction = "Utwórz tożsamość kryptograficzną", identityRestoreAction = "Przywróć",
            identityBackupTitle = "Zabezpiecz swoją tożsamość kryptograficzną",
            identityBackupBody = "Przechowuj frazę odzyskiwania w bezpiecznym miejscu lub przywróć zaszyfrowaną kopię zapasową AlneMex.",
            identityReadyTitle = "Twoja tożsamość kryptograficzna jest gotowa",
            identityReadyBody = "Możesz teraz łączyć się z innymi i rozpoczynać prywatne czaty.",
            identityReadyCheckInvite = "Sprawdź zaproszenie", identityReadyExplore = "Poznaj AlneMex", emptyTitle = "Twoje czaty zaczynają się tutaj",
            emptyBody = "Dodaj znajomą osobę lub poleć AlneMex bez przesyłania książki adresowej.",
            actionInviteFriend = "Zaproś znajomego", actionSharePublicContact = "Udostępnij kontakt publiczny", actionRecommendAlneMex = "Poleć AlneMex",
            actionOpenLinkOrQr = "Otwórz link lub kod QR", actionPrivacy = "Prywatność i bezpieczeństwo",
            consentNote = "AlneMex nie wymaga numeru telefonu ani adresu e-mail, nie przesyła Twojej książki adresowej i nie skanuje treści wiadomości po stronie klienta."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pt-BR", loadingIdentity = "Carregando sua identidade criptográfica…",
            firstRunTitle = "Boas-vindas ao AlneMex",
            firstRunBody = "Conversas privadas sem número de telefone nem conta de e-mail. Você mantém o controle.",
            firstRunNoPhone = "Sem número de telefone", firstRunNoEmail = "Sem conta de e-mail",
            firstRunEncrypted = "Conversas com criptografia de ponta a ponta", firstRunStart = "Iniciar o AlneMex",
            firstRunRestore = "Restaurar identidade criptográfica existente", firstRunPrivacy = "Privacidade e segurança",
            identityCreateTitle = "Que bom ter você aqui.",
            identityCreateBody = "Crie sua identidade criptográfica AlneMex. Ela fica no seu dispositivo e protege suas conversas privadas.",
            identityCreateAction = "Criar identidade criptográfica", identityRestoreAction = "Restaurar",
            identityBackupTitle = "Proteja sua identidade criptográfica",
            identityBackupBody = "Guarde sua frase de recuperação com segurança ou restaure um backup criptografado do AlneMex.",
            identityReadyTitle = "Sua identidade criptográfica está pronta",
            identityReadyBody = "Agora você pode se conectar com outras pessoas e iniciar conversas privadas.",
            identityReadyCheckInvite = "Verificar convite", identityReadyExplore = "Explorar o AlneMex", emptyTitle = "Suas conversas começam aqui",
            emptyBody = "Adicione alguém que você conhece ou recomende o AlneMex sem enviar seus contatos.",
            actionInviteFriend = "Convidar um amigo", actionSharePublicContact = "Compartilhar contato público", actionRecommendAlneMex = "Recomendar o AlneMex",
            actionOpenLinkOrQr = "Abrir link ou código QR", actionPrivacy = "Privacidade e segurança",
            consentNote = "O AlneMex não exige número de telefone nem endereço de e-mail, não envia seus contatos e não verifica o conteúdo das mensagens no cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pt-PT", loadingIdentity = "A carregar a sua identidade criptográfica…", firstRunTitle = "Boas-vindas ao AlneMex",
            firstRunBody = "Conversas privadas sem número de telefone nem conta de e-mail. O controlo fica consigo.",
            firstRunNoPhone = "Sem número de telefone", firstRunNoEmail = "Sem conta de e-mail",
            firstRunEncrypted = "Conversas com encriptação ponto a ponto", firstRunStart = "Iniciar o AlneMex",
            firstRunRestore = "Restaurar identidade criptográfica existente", firstRunPrivacy = "Privacidade e segurança",
            identityCreateTitle = "É bom ter-te aqui.",
            identityCreateBody = "Cria a tua identidade criptográfica AlneMex. Fica no teu dispositivo e protege as tuas conversas privadas.",
            identityCreateAction = "Criar identidade criptográfica", identityRestoreAction = "Restaurar",
            identityBackupTitle = "Proteja a sua identidade criptográfica",
            identityBackupBody = "Guarde a frase de recuperação em segurança ou restaure uma cópia de segurança encriptada do AlneMex.",
            identityReadyTitle = "A sua identidade criptográfica está pronta",
            identityReadyBody = "Agora pode ligar-se a outras pessoas e iniciar conversas privadas.",
            identityReadyCheckInvite = "Verificar convite", identityReadyExplore = "Explorar o AlneMex",
            emptyTitle = "As suas conversas começam aqui",
            emptyBody = "Adicione alguém que conhece ou recomende o AlneMex sem carregar os seus contactos.",
            actionInviteFriend = "Convidar um amigo", actionSharePublicContact = "Partilhar contacto público", actionRecommendAlneMex = "Recomendar o AlneMex",
            actionOpenLinkOrQr = "Abrir ligação ou código QR", actionPrivacy = "Privacidade e segurança",
            consentNote = "O AlneMex não exige número de telefone nem endereço de e-mail, não carrega os seus contactos e não analisa o conteúdo das mensagens no cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ru", loadingIdentity = "Загрузка вашей криптографической идентичности…",
            firstRunTitle = "Добро пожаловать в AlneMex",
            firstRunBody = "Приватные чаты без номера телефона и учётной записи электронной почты. Вы сохраняете контроль.",
            firstRunNoPhone = "Без номера телефона", firstRunNoEmail = "Без учётной записи электронной почты",
            firstRunEncrypted = "Чаты со сквозным шифрованием", firstRunStart = "Начать работу с AlneMex",
            firstRunRestore = "Восстановить существующую криптографическую идентичность", firstRunPrivacy = "Конфиденциальность и безопасность",
            identityCreateTitle = "Рады видеть вас здесь.",
            identityCreateBody = "Создайте криптографическую идентичность AlneMex. Она остаётся на вашем устройстве и защищает приватные чаты.",
            identityCreateAction = "Создать криптографическую идентичность", identityRestoreAction = "Восстановить",
            identityBackupTitle = "Защитите свою криптографическую идентичность",
            identityBackupBody = "Храните фразу восстановления в безопасном месте или восстановите зашифрованную резервную копию AlneMex.",
            identityReadyTitle = "Ваша криптографическая идентичность готова",
            identityReadyBody = "Теперь вы можете связываться с другими людьми и начинать приватные чаты.",
            identityReadyCheckInvite = "Проверить приглашение", identityReadyExplore = "Изучить AlneMex",
            emptyTitle = "Ваши чаты начинаются здесь",
            emptyBody = "Добавьте знакомого или порекомендуйте AlneMex, не загружая адресную книгу.",
            actionInviteFriend = "Пригласить друга", actionSharePublicContact = "Поделиться публичным контактом",
            actionRecommendAlneMex = "Рекомендовать AlneMex", actionOpenLinkOrQr = "Открыть ссылку или QR-код",
            actionPrivacy = "Конфиденциальность и безопасность",
            consentNote = "AlneMex не требует номера телефона или адреса электронной почты, не загружает вашу адресную книгу и не сканирует содержимое сообщений на клиенте."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "sk", loadingIdentity = "Načítava sa vaša kryptografická identita…", firstRunTitle = "Vitajte v AlneMex",
            firstRunBody = "Súkromné chaty bez telefónneho čísla alebo e-mailového účtu. Kontrolu máte vy.",
            firstRunNoPhone = "Bez telefónneho čísla", firstRunNoEmail = "Bez e-mailového účtu",
            firstRunEncrypted = "Chaty so šifrovaním medzi koncovými bodmi", firstRunStart = "Spustiť AlneMex",
            firstRunRestore = "Obnoviť existujúcu kryptografickú identitu", firstRunPrivacy = "Súkromie a bezpečnosť",
            identityCreateTitle = "Sme radi, že ste tu.",
            identityCreateBody = "Vytvorte si kryptografickú identitu AlneMex. Zostáva vo vašom zariadení a chráni vaše súkromné chaty.",
            identityCreateAction = "Vytvoriť kryptografickú identitu", identityRestoreAction = "Obnoviť",
            identityBackupTitle = "Zabezpečte svoju kryptografickú identitu",
            identityBackupBody = "Uložte frázu na obnovenie na bezpečné miesto alebo obnovte šifrovanú zálohu AlneMex.",
            identityReadyTitle = "Vaša kryptografická identita je pripravená",
            identityReadyBody = "Teraz sa môžete spojiť s ostatnými a začať súkromné chaty.",
            identityReadyCheckInvite = "Skontrolovať pozvánku", identityReadyExplore = "Preskúmať AlneMex",
            emptyTitle = "Vaše chaty začínajú tu",
            emptyBody = "Pridajte niekoho, koho poznáte, alebo odporučte AlneMex bez nahrania adresára.",
            actionInviteFriend = "Pozvať priateľa", actionSharePublicContact = "Zdieľať verejný kontakt", actionRecommendAlneMex = "Odporučiť AlneMex",
            actionOpenLinkOrQr = "Otvoriť odkaz alebo QR kód", actionPrivacy = "Súkromie a bezpečnosť",
            consentNote = "AlneMex nevyžaduje telefónne číslo ani e-mailovú adresu, nenahráva váš adresár a na klientovi neskenuje obsah správ."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "tr", loadingIdentity = "Kriptografik kimliğiniz yükleniyor…", firstRunTitle = "AlneMex’e hoş geldiniz",
            firstRunBody = "Telefon numarası veya e-posta hesabı olmadan özel sohbetler. Kontrol sizde kalır.",
            firstRunNoPhone = "Telefon numarası yok", firstRunNoEmail = "E-posta hesabı yok",
            firstRunEncrypted = "Uçtan uca şifreli sohbetler", firstRunStart = "AlneMex’i başlat",
            firstRunRestore = "Mevcut kriptografik kimliği geri yükle", firstRunPrivacy = "Gizlilik ve güvenlik",
            identityCreateTitle = "Burada olmanız harika.",
            identityCreateBody = "AlneMex kriptografik kimliğinizi oluşturun. Kimliğiniz cihazınızda kalır ve özel sohbetlerinizi korur.",
            identityCreateAction = "Kriptografik kimlik oluştur", identityRestoreAction = "Geri yükle",
            identityBackupTitle = "Kriptografik kimliğinizi güvenceye alın",
            identityBackupBody = "Kurtarma ifadenizi güvenli bir yerde saklayın veya şifreli bir AlneMex yedeğini geri yükleyin.",
            identityReadyTitle = "Kriptografik kimliğiniz hazır",
            identityReadyBody = "Artık diğer kişilerle bağlantı kurabilir ve özel sohbetler başlatabilirsiniz.",
            identityReadyCheckInvite = "Daveti kontrol et", identityReadyExplore = "AlneMex’i keşfet",
            emptyTitle = "Sohbetleriniz burada başlar",
            emptyBody = "Adres defterinizi yüklemeden tanıdığınız birini ekleyin veya AlneMex’i önerin.",
            actionInviteFriend = "Bir arkadaşını davet et", actionSharePublicContact = "Herkese açık kişiyi paylaş",
            actionRecommendAlneMex = "AlneMex’i öner", actionOpenLinkOrQr = "Bağlantı veya QR kodu aç",
            actionPrivacy = "Gizlilik ve güvenlik",
            consentNote = "AlneMex telefon numarası veya e-posta adresi gerektirmez, adres defterinizi yüklemez ve istemcide mesaj içeriğini taramaz."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "zh-Hans", loadingIdentity = "正在加载你的密码学身份…", firstRunTitle = "欢迎使用 AlneMex",
            firstRunBody = "无需电话号码或电子邮件账户即可私密聊天。控制权始终在你手中。", firstRunNoPhone = "无需电话号码",
            firstRunNoEmail = "无需电子邮件账户", firstRunEncrypted = "端到端加密聊天", firstRunStart = "开始使用 AlneMex",
            firstRunRestore = "恢复现有密码学身份", firstRunPrivacy = "隐私与安全", identityCreateTitle = "很高兴你来到这里。",
            identityCreateBody = "创建你的 AlneMex 密码学身份。它保留在你的设备上，并保护你的私密聊天。",
            identityCreateAction = "创建密码学身份", identityRestoreAction = "恢复", identityBackupTitle = "保护你的密码学身份",
            identityBackupBody = "请妥善保管恢复短语，或恢复加密的 AlneMex 备份。",
            identityReadyTitle = "你的密码学身份已准备就绪",
            identityReadyBody = "你现在可以与他人连接并开始私密聊天。", identityReadyCheckInvite = "查看邀请",
            identityReadyExplore = "探索 AlneMex", emptyTitle = "你的聊天从这里开始",
            emptyBody = "无需上传通讯录，即可添加认识的人或推荐 AlneMex。",
            actionInviteFriend = "邀请朋友", actionSharePublicContact = "分享公开联系人", actionRecommendAlneMex = "推荐 AlneMex",
            actionOpenLinkOrQr = "打开链接或二维码", actionPrivacy = "隐私与安全",
            consentNote = "AlneMex 不要求电话号码或电子邮件地址，不会上传你的通讯录，也不会在客户端扫描消息内容。"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "zh-Hant", loadingIdentity = "正在載入你的密碼學身分…", firstRunTitle = "歡迎使用 AlneMex",
            firstRunBody = "無需電話號碼或電子郵件帳戶即可私密聊天。控制權始終在你手中。", firstRunNoPhone = "無需電話號碼",
            firstRunNoEmail = "無需電子郵件帳戶", firstRunEncrypted = "端對端加密聊天", firstRunStart = "開始使用 AlneMex",
            firstRunRestore = "還原現有密碼學身分", firstRunPrivacy = "隱私權與安全性", identityCreateTitle = "很高興你來到這裡。",
            identityCreateBody = "建立你的 AlneMex 密碼學身分。它保留在你的裝置上，並保護你的私人聊天。",
            identityCreateAction = "建立密碼學身分", identityRestoreAction = "還原", identityBackupTitle = "保護你的密碼學身分",
            identityBackupBody = "請妥善保管復原短語，或還原加密的 AlneMex 備份。", identityReadyTitle = "你的密碼學身分已準備就緒",
            identityReadyBody = "你現在可以與其他人連線並開始私人聊天。", identityReadyCheckInvite = "查看邀請",
            identityReadyExplore = "探索 AlneMex", emptyTitle = "你的聊天從這裡開始",
            emptyBody = "無需上傳通訊錄，即可加入認識的人或推薦 AlneMex。",
            actionInviteFriend = "邀請朋友", actionSharePublicContact = "分享公開聯絡人", actionRecommendAlneMex = "推薦 AlneMex",
            actionOpenLinkOrQr = "開啟連結或 QR Code", actionPrivacy = "隱私權與安全性",
            consentNote = "AlneMex 不要求電話號碼或電子郵件地址，不會上傳你的通訊錄，也不會在用戶端掃描訊息內容。"
        )
    ).associateBy { copy ->
        // Chinese script variants are keyed by their region tags
        when (copy.localeId) {
            "zh-Hans" -> "zh-CN"
            "zh-Hant" -> "zh-TW"
            else -> copy.localeId
        }
    }

    /**
     * Returns the string set for the given language setting. systemLanguageTag is a default
     * argument, so Locale.getDefault() is read on every call that omits it rather than once. A
     * caller or test can pass a fixed tag instead of depending on the device locale. The device
     * tag is used only when language.code is null; an explicit code always takes precedence, even
     * when a device tag is available.
     */
    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag()
    ): ContactGrowthFirstRunCopy {
        // The chosen code, whether the explicit setting or the device tag such as "pt-BR" or
        // "zh-TW", goes through normalizeCode before the lookup. The map lookup below is an exact
        // string match, so the normalized value has to have the same form as the map keys. For
        // example, Chinese must come out as "zh-CN" or "zh-TW", not as the script tags "zh-Hans"
        // or "zh-Hant", or it will miss.
        val code = AlneMexTextExtraTranslations.normalizeCode(
            language.code ?: systemLanguageTag
        )
        // An exact key hit returns that language's set, so a normalized "zh-CN" yields the
        // Simplified Chinese entry. A miss, such as a normalized "sv", falls back to English.
        // getValue would throw NoSuchElementException for an absent key. It cannot throw here
        // because an entry with localeId "en" is in the list and keeps its own tag as its key.
        // Removing or renaming that entry would turn every unmatched language into a crash.
        return copies[code] ?: copies.getValue("en")
    }

    /**
     * Returns the map's key set, in list order. It therefore holds the region tags "zh-CN" and
     * "zh-TW" rather than the localeId values "zh-Hans" and "zh-Hant", and 20 codes in all for the
     * entries shown. A code listed here resolves to its own entry in copy(). That holds only if
     * normalizeCode leaves the code unchanged.
     */
    val supportedLanguageCodes: Set<String>
        get() = copies.keys
}
