package com.alnemex.android.i18n

import java.util.Locale

/**
 * All copies are built the first time this object is accessed, and the JVM's class initialization
 * makes that happen once, even with several threads. After that, lookups only read the map.
 */
object ContactGrowthFirstRunText {
    /**
     * The list becomes a map through associateBy, so each entry's key is its localeId, except that
     * the two Chinese script tags are renamed to region tags. Two entries whose keys collide do
     * not raise an error; the later one silently replaces the earlier one. That rule also covers
     * the renaming: an entry added with localeId "zh-CN" or "zh-TW" would collide with the renamed
     * Chinese entries, and whichever comes last wins. associateBy keeps the list's order in the
     * map, so the order written here is the order supportedLanguageCodes iterates in. Every entry
     * is built with named arguments, so fields can be reordered within an entry without changing
     * meaning, but each entry is one language and should hold text for that language only.
     */
    private val copies = listOf(
        ContactGrowthFirstRunCopy(
            localeId = "ar", loading = "جارٍ تحميل هويتك التشفيرية…", welcome = "مرحبًا بك في AlneMex",
            detail = "دردشات خاصة دون رقم هاتف أو حساب بريد إلكتروني. أنت المتحكم.", noPhone = "دون رقم هاتف",
            noEmail = "دون حساب بريد إلكتروني", encrypted = "دردشات مشفّرة من طرف إلى طرف",
            primary = "ابدأ استخدام AlneMex", restore = "استعادة هوية تشفيرية موجودة", privacyTitle = "الخصوصية والأمان",
            header = "سعداء بوجودك هنا.",
            description = "أنشئ هويتك التشفيرية على AlneMex. تبقى على جهازك وتحمي دردشاتك الخاصة.",
            setupTitle = "إنشاء هوية تشفيرية", passphraseAction = "استعادة",
            securePrompt = "أمّن هويتك التشفيرية", secureMessage = "احتفظ بعبارة الاسترداد في مكان آمن أو استعد نسخة AlneMex احتياطية مشفّرة.",
            completeTitle = "هويتك التشفيرية جاهزة",
            completeBody = "يمكنك الآن التواصل مع الآخرين وبدء دردشات خاصة.",
            receivedTitle = "التحقق من الدعوة", callerTitle = "استكشف AlneMex",
            callerBody = "تبدأ دردشاتك هنا", callerSummary = "أضف شخصًا تعرفه أو أوصِ بـ AlneMex دون رفع دفتر عناوينك.",
            share = "دعوة صديق", scan = "مشاركة جهة الاتصال العامة", copy = "التوصية بـ AlneMex",
            scanSubtitle = "فتح رابط أو رمز QR", privacyTitleCaller = "الخصوصية والأمان",
            privacyMessageCaller = "لا يتطلب AlneMex رقم هاتف أو عنوان بريد إلكتروني، ولا يرفع دفتر عناوينك، ولا يفحص محتوى الرسائل على جهاز العميل."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "cs", loading = "Načítání vaší kryptografické identity…",
            welcome = "Vítejte v AlneMex",
            detail = "Soukromé chaty bez telefonního čísla nebo e-mailového účtu. Kontrolu máte vy.",
            noPhone = "Bez telefonního čísla", noEmail = "Bez e-mailového účtu", encrypted = "Chaty s koncovým šifrováním",
            primary = "Spustit AlneMex", restore = "Obnovit existující kryptografickou identitu",
            privacyTitle = "Soukromí a zabezpečení", header = "Jsme rádi, že jste tady.",
            description = "Vytvořte si kryptografickou identitu AlneMex. Zůstává ve vašem zařízení a chrání vaše soukromé chaty.",
            setupTitle = "Vytvořit kryptografickou identitu", passphraseAction = "Obnovit",
            securePrompt = "Zabezpečte svou kryptografickou identitu",
            secureMessage = "Uložte si bezpečně frázi pro obnovení nebo obnovte šifrovanou zálohu AlneMex.",
            completeTitle = "Vaše kryptografická identita je připravena",
            completeBody = "Nyní se můžete spojit s ostatními a zahájit soukromé chaty.",
            receivedTitle = "Zkontrolovat pozvánku", callerTitle = "Prozkoumat AlneMex",
            callerBody = "Vaše chaty začínají zde",
            callerSummary = "Přidejte někoho, koho znáte, nebo doporučte AlneMex bez nahrání adresáře.",
            share = "Pozvat přítele", scan = "Sdílet veřejný kontakt", copy = "Doporučit AlneMex",
            scanSubtitle = "Otevřít odkaz nebo QR kód", privacyTitleCaller = "Soukromí a zabezpečení",
            privacyMessageCaller = "AlneMex nevyžaduje telefonní číslo ani e-mailovou adresu, nenahrává váš adresář a na klientovi nekontroluje obsah zpráv."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "de", loading = "Deine Kryptografische Identität wird geladen…",
            welcome = "Willkommen bei AlneMex",
            detail = "Private Chats ohne Telefonnummer oder E-Mail-Konto. Du behältst die Kontrolle.",
            noPhone = "Keine Telefonnummer", noEmail = "Kein E-Mail-Konto",
            encrypted = "Ende-zu-Ende-verschlüsselte Chats", primary = "AlneMex starten",
            restore = "Vorhandene Kryptografische Identität wiederherstellen",
            privacyTitle = "Datenschutz und Sicherheit", header = "Schön, dass du da bist.",
            description = "Erstelle deine Kryptografische Identität für AlneMex. Sie bleibt auf deinem Gerät und schützt deine privaten Chats.",
            setupTitle = "Kryptografische Identität erstellen", passphraseAction = "Wiederherstellen",
            securePrompt = "Deine Kryptografische Identität sichern",
            secureMessage = "Bewahre deine Wiederherstellungsphrase sicher auf oder stelle ein verschlüsseltes AlneMex-Backup wieder her.",
            completeTitle = "Deine Kryptografische Identität ist bereit",
            completeBody = "Du kannst dich jetzt mit anderen verbinden und private Chats starten.",
            receivedTitle = "Einladung prüfen", callerTitle = "AlneMex entdecken",
            callerBody = "Deine Chats beginnen hier",
            callerSummary = "Füge jemanden hinzu, den du kennst, oder empfehle AlneMex, ohne dein Adressbuch hochzuladen.",
            share = "Freund einladen", scan = "Öffentlichen Kontakt teilen", copy = "AlneMex weiterempfehlen",
            scanSubtitle = "Link oder QR-Code öffnen", privacyTitleCaller = "Datenschutz und Sicherheit",
            privacyMessageCaller = "AlneMex benötigt keine Telefonnummer und keine E-Mail-Adresse, lädt dein Adressbuch nicht hoch und scannt Nachrichteninhalte nicht auf dem Client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "el",
            loading = "Φόρτωση της κρυπτογραφικής σας ταυτότητας…",
            welcome = "Καλώς ήρθατε στο AlneMex",
            detail = "Ιδιωτικές συνομιλίες χωρίς αριθμό τηλεφώνου ή λογαριασμό email. Εσείς έχετε τον έλεγχο.",
            noPhone = "Χωρίς αριθμό τηλεφώνου", noEmail = "Χωρίς λογαριασμό email",
            encrypted = "Συνομιλίες με κρυπτογράφηση από άκρο σε άκρο", primary = "Ξεκινήστε το AlneMex",
            restore = "Επαναφορά υπάρχουσας κρυπτογραφικής ταυτότητας",
            privacyTitle = "Απόρρητο και ασφάλεια", header = "Χαιρόμαστε που είστε εδώ.",
            description = "Δημιουργήστε την κρυπτογραφική σας ταυτότητα στο AlneMex. Παραμένει στη συσκευή σας και προστατεύει τις ιδιωτικές σας συνομιλίες.",
            setupTitle = "Δημιουργία κρυπτογραφικής ταυτότητας", passphraseAction = "Επαναφορά",
            securePrompt = "Ασφαλίστε την κρυπτογραφική σας ταυτότητα",
            secureMessage = "Φυλάξτε τη φράση ανάκτησης με ασφάλεια ή επαναφέρετε ένα κρυπτογραφημένο αντίγραφο ασφαλείας AlneMex.",
            completeTitle = "Η κρυπτογραφική σας ταυτότητα είναι έτοιμη",
            completeBody = "Μπορείτε τώρα να συνδεθείτε με άλλους και να ξεκινήσετε ιδιωτικές συνομιλίες.",
            receivedTitle = "Έλεγχος πρόσκλησης", callerTitle = "Εξερευνήστε το AlneMex",
            callerBody = "Οι συνομιλίες σας ξεκινούν εδώ",
            callerSummary = "Προσθέστε κάποιον που γνωρίζετε ή προτείνετε το AlneMex χωρίς να ανεβάσετε το βιβλίο διευθύνσεών σας.",
            share = "Πρόσκληση φίλου", scan = "Κοινοποίηση δημόσιας επαφής", copy = "Προτείνετε το AlneMex",
            scanSubtitle = "Άνοιγμα συνδέσμου ή κωδικού QR", privacyTitleCaller = "Απόρρητο και ασφάλεια",
            privacyMessageCaller = "Το AlneMex δεν απαιτεί αριθμό τηλεφώνου ή διεύθυνση email, δεν ανεβάζει το βιβλίο διευθύνσεών σας και δεν σαρώνει το περιεχόμενο μηνυμάτων στη συσκευή-πελάτη."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "en", loading = "Loading your cryptographic identity…",
            welcome = "Welcome to AlneMex",
            detail = "Private chats without a phone number or email account. You stay in control.",
            noPhone = "No phone number", noEmail = "No email account",
            encrypted = "End-to-end encrypted chats", primary = "Start AlneMex",
            restore = "Restore existing cryptographic identity", privacyTitle = "Privacy and security",
            header = "Great to have you here.",
            description = "Create your AlneMex cryptographic identity. It stays on your device and protects your private chats.",
            setupTitle = "Create cryptographic identity", passphraseAction = "Restore",
            securePrompt = "Secure your cryptographic identity",
            secureMessage = "Keep your recovery phrase safe or restore an encrypted AlneMex backup.",
            completeTitle = "Your cryptographic identity is ready",
            completeBody = "You can now connect with people and start private chats.",
            receivedTitle = "Check invitation", callerTitle = "Explore AlneMex",
            callerBody = "Your chats start here",
            callerSummary = "Add someone you know or recommend AlneMex without uploading your address book.",
            share = "Invite a friend", scan = "Share public contact", copy = "Recommend AlneMex",
            scanSubtitle = "Open link or QR code", privacyTitleCaller = "Privacy and security",
            privacyMessageCaller = "AlneMex does not require a phone number or email address, does not upload your address book, and does not scan message content on the client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "es", loading = "Cargando tu identidad criptográfica…",
            welcome = "Te damos la bienvenida a AlneMex",
            detail = "Chats privados sin número de teléfono ni cuenta de correo electrónico. Tú mantienes el control.",
            noPhone = "Sin número de teléfono", noEmail = "Sin cuenta de correo electrónico",
            encrypted = "Chats cifrados de extremo a extremo", primary = "Empezar con AlneMex",
            restore = "Restaurar una identidad criptográfica existente", privacyTitle = "Privacidad y seguridad",
            header = "Nos alegra tenerte aquí.",
            description = "Crea tu identidad criptográfica de AlneMex. Permanece en tu dispositivo y protege tus chats privados.",
            setupTitle = "Crear identidad criptográfica", passphraseAction = "Restaurar",
            securePrompt = "Protege tu identidad criptográfica",
            secureMessage = "Guarda tu frase de recuperación en un lugar seguro o restaura una copia de seguridad cifrada de AlneMex.",
            completeTitle = "Tu identidad criptográfica está lista",
            completeBody = "Ahora puedes conectar con otras personas e iniciar chats privados.",
            receivedTitle = "Revisar invitación", callerTitle = "Explorar AlneMex",
            callerBody = "Tus chats empiezan aquí",
            callerSummary = "Añade a alguien que conozcas o recomienda AlneMex sin subir tu agenda.",
            share = "Invitar a un amigo", scan = "Compartir contacto público", copy = "Recomendar AlneMex",
            scanSubtitle = "Abrir enlace o código QR", privacyTitleCaller = "Privacidad y seguridad",
            privacyMessageCaller = "AlneMex no requiere número de teléfono ni dirección de correo electrónico, no sube tu agenda y no escanea el contenido de los mensajes en el cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "fr", loading = "Chargement de votre identité cryptographique…",
            welcome = "Bienvenue sur AlneMex",
            detail = "Des discussions privées sans numéro de téléphone ni compte e-mail. Vous gardez le contrôle.",
            noPhone = "Sans numéro de téléphone", noEmail = "Sans compte e-mail",
            encrypted = "Discussions chiffrées de bout en bout", primary = "Démarrer AlneMex",
            restore = "Restaurer une identité cryptographique existante", privacyTitle = "Confidentialité et sécurité",
            header = "Ravi de vous accueillir.",
            description = "Créez votre identité cryptographique AlneMex. Elle reste sur votre appareil et protège vos discussions privées.",
            setupTitle = "Créer une identité cryptographique", passphraseAction = "Restaurer",
            securePrompt = "Protégez votre identité cryptographique",
            secureMessage = "Conservez votre phrase de récupération en lieu sûr ou restaurez une sauvegarde AlneMex chiffrée.",
            completeTitle = "Votre identité cryptographique est prête",
            completeBody = "Vous pouvez maintenant vous connecter à d’autres personnes et démarrer des discussions privées.",
            receivedTitle = "Vérifier l’invitation", callerTitle = "Découvrir AlneMex",
            callerBody = "Vos discussions commencent ici",
            callerSummary = "Ajoutez une personne que vous connaissez ou recommandez AlneMex sans téléverser votre carnet d’adresses.",
            share = "Inviter un ami", scan = "Partager le contact public", copy = "Recommander AlneMex",
            scanSubtitle = "Ouvrir un lien ou un code QR", privacyTitleCaller = "Confidentialité et sécurité",
            privacyMessageCaller = "AlneMex ne demande ni numéro de téléphone ni adresse e-mail, ne téléverse pas votre carnet d’adresses et n’analyse pas le contenu des messages sur le client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "hi",
            loading = "आपकी क्रिप्टोग्राफ़िक पहचान लोड हो रही है…",
            welcome = "AlneMex में आपका स्वागत है",
            detail = "फ़ोन नंबर या ईमेल खाते के बिना निजी चैट। नियंत्रण आपके हाथ में रहता है।",
            noPhone = "फ़ोन नंबर की ज़रूरत नहीं", noEmail = "ईमेल खाते की ज़रूरत नहीं",
            encrypted = "एंड-टू-एंड एन्क्रिप्टेड चैट", primary = "AlneMex शुरू करें",
            restore = "मौजूदा क्रिप्टोग्राफ़िक पहचान बहाल करें", privacyTitle = "गोपनीयता और सुरक्षा",
            header = "आपका यहाँ होना अच्छा लगा।",
            description = "अपनी AlneMex क्रिप्टोग्राफ़िक पहचान बनाएँ। यह आपके डिवाइस पर रहती है और आपकी निजी चैट की सुरक्षा करती है।",
            setupTitle = "क्रिप्टोग्राफ़िक पहचान बनाएँ", passphraseAction = "पुनर्स्थापित करें",
            securePrompt = "अपनी क्रिप्टोग्राफ़िक पहचान सुरक्षित करें",
            secureMessage = "अपना रिकवरी वाक्यांश सुरक्षित रखें या एन्क्रिप्टेड AlneMex बैकअप बहाल करें।",
            completeTitle = "आपकी क्रिप्टोग्राफ़िक पहचान तैयार है",
            completeBody = "अब आप लोगों से जुड़ सकते हैं और निजी चैट शुरू कर सकते हैं।",
            receivedTitle = "आमंत्रण देखें", callerTitle = "AlneMex एक्सप्लोर करें",
            callerBody = "आपकी चैट यहाँ से शुरू होती हैं",
            callerSummary = "अपनी पता पुस्तिका अपलोड किए बिना किसी परिचित को जोड़ें या AlneMex सुझाएँ।",
            share = "मित्र को आमंत्रित करें", scan = "सार्वजनिक संपर्क साझा करें", copy = "AlneMex सुझाएँ",
            scanSubtitle = "लिंक या QR कोड खोलें", privacyTitleCaller = "गोपनीयता और सुरक्षा",
            privacyMessageCaller = "AlneMex को फ़ोन नंबर या ईमेल पते की ज़रूरत नहीं होती, यह आपकी पता पुस्तिका अपलोड नहीं करता और क्लाइंट पर संदेशों की सामग्री स्कैन नहीं करता।"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "it", loading = "Caricamento della tua identità crittografica…",
            welcome = "Ti diamo il benvenuto su AlneMex",
            detail = "Chat private senza numero di telefono o account e-mail. Il controllo resta a te.",
            noPhone = "Nessun numero di telefono", noEmail = "Nessun account e-mail",
            encrypted = "Chat crittografate end-to-end", primary = "Inizia con AlneMex",
            restore = "Ripristina un’identità crittografica esistente", privacyTitle = "Privacy e sicurezza",
            header = "È bello averti qui.",
            description = "Crea la tua identità crittografica AlneMex. Resta sul tuo dispositivo e protegge le tue chat private.",
            setupTitle = "Crea identità crittografica", passphraseAction = "Ripristina",
            securePrompt = "Proteggi la tua identità crittografica",
            secureMessage = "Conserva al sicuro la frase di recupero o ripristina un backup AlneMex crittografato.",
            completeTitle = "La tua identità crittografica è pronta",
            completeBody = "Ora puoi connetterti con altre persone e iniziare chat private.",
            receivedTitle = "Controlla invito", callerTitle = "Esplora AlneMex",
            callerBody = "Le tue chat iniziano qui",
            callerSummary = "Aggiungi una persona che conosci o consiglia AlneMex senza caricare la rubrica.",
            share = "Invita un amico", scan = "Condividi contatto pubblico", copy = "Consiglia AlneMex",
            scanSubtitle = "Apri link o codice QR", privacyTitleCaller = "Privacy e sicurezza",
            privacyMessageCaller = "AlneMex non richiede un numero di telefono o un indirizzo e-mail, non carica la tua rubrica e non analizza il contenuto dei messaggi sul client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ja",
            loading = "暗号学的アイデンティティを読み込んでいます…",
            welcome = "KBeamへようこそ",
            detail = "電話番号やメールアカウントなしでプライベートにチャット。管理するのはあなたです。",
            noPhone = "電話番号は不要", noEmail = "メールアカウントは不要",
            encrypted = "エンドツーエンド暗号化チャット", primary = "KBeamを始める",
            restore = "既存の暗号学的アイデンティティを復元", privacyTitle = "プライバシーとセキュリティ",
            header = "ようこそ。",
            description = "KBeamの暗号学的アイデンティティを作成しましょう。デバイス上に保持され、プライベートチャットを保護します。",
            setupTitle = "暗号学的アイデンティティを作成", passphraseAction = "復元",
            securePrompt = "暗号学的アイデンティティを保護",
            secureMessage = "復元フレーズを安全に保管するか、暗号化されたKBeamバックアップを復元してください。",
            completeTitle = "暗号学的アイデンティティの準備ができました",
            completeBody = "他の人とつながり、プライベートチャットを始められます。", receivedTitle = "招待を確認",
            callerTitle = "KBeamを見る", callerBody = "チャットはここから始まります",
            callerSummary = "アドレス帳をアップロードせず、知り合いを追加したりKBeamをすすめたりできます。",
            share = "友達を招待", scan = "公開連絡先を共有", copy = "KBeamをすすめる",
            scanSubtitle = "リンクまたはQRコードを開く", privacyTitleCaller = "プライバシーとセキュリティ",
            privacyMessageCaller = "KBeamは電話番号やメールアドレスを必要とせず、アドレス帳をアップロードせず、クライアント上でメッセージ内容をスキャンしません。"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ko",
            loading = "암호학적 신원을 불러오는 중…",
            welcome = "KBeam에 오신 것을 환영합니다",
            detail = "전화번호나 이메일 계정 없이 비공개로 채팅하세요. 제어권은 내게 있습니다.",
            noPhone = "전화번호 불필요", noEmail = "이메일 계정 불필요",
            encrypted = "종단 간 암호화 채팅", primary = "AlneMex 시작하기",
            restore = "기존 암호학적 신원 복원", privacyTitle = "개인정보 보호 및 보안",
            header = "함께하게 되어 반가워요.",
            description = "AlneMex 암호학적 신원을 만드세요. 신원은 기기에 보관되며 비공개 채팅을 보호합니다.",
            setupTitle = "암호학적 신원 만들기", passphraseAction = "복원",
            securePrompt = "암호학적 신원 보호하기",
            secureMessage = "복구 문구를 안전하게 보관하거나 암호화된 AlneMex 백업을 복원하세요.",
            completeTitle = "암호학적 신원이 준비되었습니다",
            completeBody = "이제 다른 사람과 연결하고 비공개 채팅을 시작할 수 있습니다.", receivedTitle = "초대 확인",
            callerTitle = "AlneMex 둘러보기", callerBody = "채팅은 여기에서 시작됩니다",
            callerSummary = "주소록을 업로드하지 않고 아는 사람을 추가하거나 KBeam을 추천하세요.",
            share = "친구 초대", scan = "공개 연락처 공유", copy = "AlneMex 추천",
            scanSubtitle = "링크 또는 QR 코드 열기", privacyTitleCaller = "개인정보 보호 및 보안",
            privacyMessageCaller = "KBeam은 전화번호나 이메일 주소를 요구하지 않고 주소록을 업로드하지 않으며 클라이언트에서 메시지 내용을 스캔하지 않습니다."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "nl", loading = "Je cryptografische identiteit wordt geladen…",
            welcome = "Welkom bij AlneMex", detail = "Privéchats zonder telefoonnummer of e-mailaccount. Jij houdt de controle.",
            noPhone = "Geen telefoonnummer", noEmail = "Geen e-mailaccount", encrypted = "End-to-end versleutelde chats",
            primary = "AlneMex starten", restore = "Bestaande cryptografische identiteit herstellen",
            privacyTitle = "Privacy en beveiliging", header = "Fijn dat je er bent.",
            description = "Maak je cryptografische AlneMex-identiteit. Die blijft op je apparaat en beschermt je privéchats.",
            setupTitle = "Cryptografische identiteit maken", passphraseAction = "Herstellen",
            securePrompt = "Beveilig je cryptografische identiteit",
            secureMessage = "Bewaar je herstelzin veilig of herstel een versleutelde AlneMex-back-up.",
            completeTitle = "Je cryptografische identiteit is klaar",
            completeBody = "Je kunt nu met anderen verbinden en privéchats starten.", receivedTitle = "Uitnodiging bekijken",
            callerTitle = "AlneMex ontdekken", callerBody = "Je chats beginnen hier",
            callerSummary = "Voeg iemand toe die je kent of beveel AlneMex aan zonder je adresboek te uploaden.",
            share = "Een vriend uitnodigen", scan = "Openbaar contact delen", copy = "AlneMex aanbevelen",
            scanSubtitle = "Link of QR-code openen", privacyTitleCaller = "Privacy en beveiliging",
            privacyMessageCaller = "AlneMex vereist geen telefoonnummer of e-mailadres, uploadt je adresboek niet en scant geen berichtinhoud op de client."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pl", loading = "Ładowanie Twojej tożsamości kryptograficznej…",
            welcome = "Witamy w AlneMex",
            detail = "Prywatne czaty bez numeru telefonu lub konta e-mail. Zachowujesz kontrolę.",
            noPhone = "Bez numeru telefonu", noEmail = "Bez konta e-mail",
            encrypted = "Czaty szyfrowane metodą end-to-end", primary = "Uruchom AlneMex",
            restore = "Przywróć istniejącą tożsamość kryptograficzną", privacyTitle = "Prywatność i bezpieczeństwo",
            header = "Miło, że tu jesteś.",
            description = "Utwórz swoją tożsamość kryptograficzną AlneMex. Pozostaje ona na urządzeniu i chroni prywatne czaty.",
            setupTitle = "Utwórz tożsamość kryptograficzną", passphraseAction = "Przywróć",
            securePrompt = "Zabezpiecz swoją tożsamość kryptograficzną",
            secureMessage = "Przechowuj frazę odzyskiwania w bezpiecznym miejscu lub przywróć zaszyfrowaną kopię zapasową AlneMex.",
            completeTitle = "Twoja tożsamość kryptograficzna jest gotowa",
            completeBody = "Możesz teraz łączyć się z innymi i rozpoczynać prywatne czaty.",
            receivedTitle = "Sprawdź zaproszenie", callerTitle = "Poznaj AlneMex", callerBody = "Twoje czaty zaczynają się tutaj",
            callerSummary = "Dodaj znajomą osobę lub poleć AlneMex bez przesyłania książki adresowej.",
            share = "Zaproś znajomego", scan = "Udostępnij kontakt publiczny", copy = "Poleć AlneMex",
            scanSubtitle = "Otwórz link lub kod QR", privacyTitleCaller = "Prywatność i bezpieczeństwo",
            privacyMessageCaller = "AlneMex nie wymaga numeru telefonu ani adresu e-mail, nie przesyła Twojej książki adresowej i nie skanuje treści wiadomości po stronie klienta."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pt-BR", loading = "Carregando sua identidade criptográfica…",
            welcome = "Boas-vindas ao AlneMex",
            detail = "Conversas privadas sem número de telefone nem conta de e-mail. Você mantém o controle.",
            noPhone = "Sem número de telefone", noEmail = "Sem conta de e-mail",
            encrypted = "Conversas com criptografia de ponta a ponta", primary = "Iniciar o AlneMex",
            restore = "Restaurar identidade criptográfica existente", privacyTitle = "Privacidade e segurança",
            header = "Que bom ter você aqui.",
            description = "Crie sua identidade criptográfica AlneMex. Ela fica no seu dispositivo e protege suas conversas privadas.",
            setupTitle = "Criar identidade criptográfica", passphraseAction = "Restaurar",
            securePrompt = "Proteja sua identidade criptográfica",
            secureMessage = "Guarde sua frase de recuperação com segurança ou restaure um backup criptografado do AlneMex.",
            completeTitle = "Sua identidade criptográfica está pronta",
            completeBody = "Agora você pode se conectar com outras pessoas e iniciar conversas privadas.",
            receivedTitle = "Verificar convite", callerTitle = "Explorar o AlneMex", callerBody = "Suas conversas começam aqui",
            callerSummary = "Adicione alguém que você conhece ou recomende o AlneMex sem enviar seus contatos.",
            share = "Convidar um amigo", scan = "Compartilhar contato público", copy = "Recomendar o AlneMex",
            scanSubtitle = "Abrir link ou código QR", privacyTitleCaller = "Privacidade e segurança",
            privacyMessageCaller = "O AlneMex não exige número de telefone nem endereço de e-mail, não envia seus contatos e não verifica o conteúdo das mensagens no cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "pt-PT", loading = "A carregar a sua identidade criptográfica…", welcome = "Boas-vindas ao AlneMex",
            detail = "Conversas privadas sem número de telefone nem conta de e-mail. O controlo fica consigo.",
            noPhone = "Sem número de telefone", noEmail = "Sem conta de e-mail",
            encrypted = "Conversas com encriptação ponto a ponto", primary = "Iniciar o AlneMex",
            restore = "Restaurar identidade criptográfica existente", privacyTitle = "Privacidade e segurança",
            header = "É bom ter-te aqui.",
            description = "Cria a tua identidade criptográfica AlneMex. Fica no teu dispositivo e protege as tuas conversas privadas.",
            setupTitle = "Criar identidade criptográfica", passphraseAction = "Restaurar",
            securePrompt = "Proteja a sua identidade criptográfica",
            secureMessage = "Guarde a frase de recuperação em segurança ou restaure uma cópia de segurança encriptada do AlneMex.",
            completeTitle = "A sua identidade criptográfica está pronta",
            completeBody = "Agora pode ligar-se a outras pessoas e iniciar conversas privadas.",
            receivedTitle = "Verificar convite", callerTitle = "Explorar o AlneMex",
            callerBody = "As suas conversas começam aqui",
            callerSummary = "Adicione alguém que conhece ou recomende o AlneMex sem carregar os seus contactos.",
            share = "Convidar um amigo", scan = "Partilhar contacto público", copy = "Recomendar o AlneMex",
            scanSubtitle = "Abrir ligação ou código QR", privacyTitleCaller = "Privacidade e segurança",
            privacyMessageCaller = "O AlneMex não exige número de telefone nem endereço de e-mail, não carrega os seus contactos e não analisa o conteúdo das mensagens no cliente."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "ru", loading = "Загрузка вашей криптографической идентичности…",
            welcome = "Добро пожаловать в AlneMex",
            detail = "Приватные чаты без номера телефона и учётной записи электронной почты. Вы сохраняете контроль.",
            noPhone = "Без номера телефона", noEmail = "Без учётной записи электронной почты",
            encrypted = "Чаты со сквозным шифрованием", primary = "Начать работу с AlneMex",
            restore = "Восстановить существующую криптографическую идентичность", privacyTitle = "Конфиденциальность и безопасность",
            header = "Рады видеть вас здесь.",
            description = "Создайте криптографическую идентичность AlneMex. Она остаётся на вашем устройстве и защищает приватные чаты.",
            setupTitle = "Создать криптографическую идентичность", passphraseAction = "Восстановить",
            securePrompt = "Защитите свою криптографическую идентичность",
            secureMessage = "Храните фразу восстановления в безопасном месте или восстановите зашифрованную резервную копию AlneMex.",
            completeTitle = "Ваша криптографическая идентичность готова",
            completeBody = "Теперь вы можете связываться с другими людьми и начинать приватные чаты.",
            receivedTitle = "Проверить приглашение", callerTitle = "Изучить AlneMex",
            callerBody = "Ваши чаты начинаются здесь",
            callerSummary = "Добавьте знакомого или порекомендуйте AlneMex, не загружая адресную книгу.",
            share = "Пригласить друга", scan = "Поделиться публичным контактом",
            copy = "Рекомендовать AlneMex", scanSubtitle = "Открыть ссылку или QR-код",
            privacyTitleCaller = "Конфиденциальность и безопасность",
            privacyMessageCaller = "AlneMex не требует номера телефона или адреса электронной почты, не загружает вашу адресную книгу и не сканирует содержимое сообщений на клиенте."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "sk", loading = "Načítava sa vaša kryptografická identita…", welcome = "Vitajte v AlneMex",
            detail = "Súkromné chaty bez telefónneho čísla alebo e-mailového účtu. Kontrolu máte vy.",
            noPhone = "Bez telefónneho čísla", noEmail = "Bez e-mailového účtu",
            encrypted = "Chaty so šifrovaním medzi koncovými bodmi", primary = "Spustiť AlneMex",
            restore = "Obnoviť existujúcu kryptografickú identitu", privacyTitle = "Súkromie a bezpečnosť",
            header = "Sme radi, že ste tu.",
            description = "Vytvorte si kryptografickú identitu AlneMex. Zostáva vo vašom zariadení a chráni vaše súkromné chaty.",
            setupTitle = "Vytvoriť kryptografickú identitu", passphraseAction = "Obnoviť",
            securePrompt = "Zabezpečte svoju kryptografickú identitu",
            secureMessage = "Uložte frázu na obnovenie na bezpečné miesto alebo obnovte šifrovanú zálohu AlneMex.",
            completeTitle = "Vaša kryptografická identita je pripravená",
            completeBody = "Teraz sa môžete spojiť s ostatnými a začať súkromné chaty.",
            receivedTitle = "Skontrolovať pozvánku", callerTitle = "Preskúmať AlneMex",
            callerBody = "Vaše chaty začínajú tu",
            callerSummary = "Pridajte niekoho, koho poznáte, alebo odporučte AlneMex bez nahrania adresára.",
            share = "Pozvať priateľa", scan = "Zdieľať verejný kontakt", copy = "Odporučiť AlneMex",
            scanSubtitle = "Otvoriť odkaz alebo QR kód", privacyTitleCaller = "Súkromie a bezpečnosť",
            privacyMessageCaller = "AlneMex nevyžaduje telefónne číslo ani e-mailovú adresu, nenahráva váš adresár a na klientovi neskenuje obsah správ."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "tr", loading = "Kriptografik kimliğiniz yükleniyor…", welcome = "AlneMex’e hoş geldiniz",
            detail = "Telefon numarası veya e-posta hesabı olmadan özel sohbetler. Kontrol sizde kalır.",
            noPhone = "Telefon numarası yok", noEmail = "E-posta hesabı yok",
            encrypted = "Uçtan uca şifreli sohbetler", primary = "AlneMex’i başlat",
            restore = "Mevcut kriptografik kimliği geri yükle", privacyTitle = "Gizlilik ve güvenlik",
            header = "Burada olmanız harika.",
            description = "AlneMex kriptografik kimliğinizi oluşturun. Kimliğiniz cihazınızda kalır ve özel sohbetlerinizi korur.",
            setupTitle = "Kriptografik kimlik oluştur", passphraseAction = "Geri yükle",
            securePrompt = "Kriptografik kimliğinizi güvenceye alın",
            secureMessage = "Kurtarma ifadenizi güvenli bir yerde saklayın veya şifreli bir AlneMex yedeğini geri yükleyin.",
            completeTitle = "Kriptografik kimliğiniz hazır",
            completeBody = "Artık diğer kişilerle bağlantı kurabilir ve özel sohbetler başlatabilirsiniz.",
            receivedTitle = "Daveti kontrol et", callerTitle = "AlneMex’i keşfet",
            callerBody = "Sohbetleriniz burada başlar",
            callerSummary = "Adres defterinizi yüklemeden tanıdığınız birini ekleyin veya AlneMex’i önerin.",
            share = "Bir arkadaşını davet et", scan = "Herkese açık kişiyi paylaş",
            copy = "AlneMex’i öner", scanSubtitle = "Bağlantı veya QR kodu aç",
            privacyTitleCaller = "Gizlilik ve güvenlik",
            privacyMessageCaller = "AlneMex telefon numarası veya e-posta adresi gerektirmez, adres defterinizi yüklemez ve istemcide mesaj içeriğini taramaz."
        ),
        ContactGrowthFirstRunCopy(
            localeId = "zh-Hans", loading = "正在加载你的密码学身份…", welcome = "欢迎使用 AlneMex",
            detail = "无需电话号码或电子邮件账户即可私密聊天。控制权始终在你手中。", noPhone = "无需电话号码",
            noEmail = "无需电子邮件账户", encrypted = "端到端加密聊天", primary = "开始使用 AlneMex",
            restore = "恢复现有密码学身份", privacyTitle = "隐私与安全", header = "很高兴你来到这里。",
            description = "创建你的 AlneMex 密码学身份。它保留在你的设备上，并保护你的私密聊天。",
            setupTitle = "创建密码学身份", passphraseAction = "恢复", securePrompt = "保护你的密码学身份",
            secureMessage = "请妥善保管恢复短语，或恢复加密的 AlneMex 备份。",
            completeTitle = "你的密码学身份已准备就绪",
            completeBody = "你现在可以与他人连接并开始私密聊天。", receivedTitle = "查看邀请",
            callerTitle = "探索 AlneMex", callerBody = "你的聊天从这里开始",
            callerSummary = "无需上传通讯录，即可添加认识的人或推荐 AlneMex。",
            share = "邀请朋友", scan = "分享公开联系人", copy = "推荐 AlneMex",
            scanSubtitle = "打开链接或二维码", privacyTitleCaller = "隐私与安全",
            privacyMessageCaller = "AlneMex 不要求电话号码或电子邮件地址，不会上传你的通讯录，也不会在客户端扫描消息内容。"
        ),
        ContactGrowthFirstRunCopy(
            localeId = "zh-Hant", loading = "正在載入你的密碼學身分…", welcome = "歡迎使用 AlneMex",
            detail = "無需電話號碼或電子郵件帳戶即可私密聊天。控制權始終在你手中。", noPhone = "無需電話號碼",
            noEmail = "無需電子郵件帳戶", encrypted = "端對端加密聊天", primary = "開始使用 AlneMex",
            restore = "還原現有密碼學身分", privacyTitle = "隱私權與安全性", header = "很高興你來到這裡。",
            description = "建立你的 AlneMex 密碼學身分。它保留在你的裝置上，並保護你的私人聊天。",
            setupTitle = "建立密碼學身分", passphraseAction = "還原", securePrompt = "保護你的密碼學身分",
            secureMessage = "請妥善保管復原短語，或還原加密的 AlneMex 備份。", completeTitle = "你的密碼學身分已準備就緒",
            completeBody = "你現在可以與其他人連線並開始私人聊天。", receivedTitle = "查看邀請",
            callerTitle = "探索 AlneMex", callerBody = "你的聊天從這裡開始",
            callerSummary = "無需上傳通訊錄，即可加入認識的人或推薦 AlneMex。",
            share = "邀請朋友", scan = "分享公開聯絡人", copy = "推薦 AlneMex",
            scanSubtitle = "開啟連結或 QR Code", privacyTitleCaller = "隱私權與安全性",
            privacyMessageCaller = "AlneMex 不要求電話號碼或電子郵件地址，不會上傳你的通訊錄，也不會在用戶端掃描訊息內容。"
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
     * This returns the first-run and contact-growth text for one language, and it never returns
     * null. An unsupported or unrecognized language still yields the English copy. The default
     * systemLanguageTag is evaluated on every call that omits it, so a change to the JVM default
     * Locale is picked up by the next call. Tests can pass a fixed tag instead of depending on the
     * device locale.
     */
    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag()
    ): ContactGrowthFirstRunCopy {
        // Whatever normalizeCode returns is used directly as a map key. It therefore has to
        // produce the same spelling as the keys built above, such as "en", "pt-BR" or "zh-CN", and
        // never "zh-Hans", which no longer exists as a key. An explicit app language code always
        // wins. The system tag is consulted only when language.code is null. That includes the
        // case where the system tag is something like "zh-Hans-CN" or "en-US", which has to be
        // normalized before it can match.
        val code = AlneMexTextExtraTranslations.normalizeCode(
            language.code ?: systemLanguageTag
        )
        // The lookup is an exact, case-sensitive string match on the normalized code, and any miss
        // falls back to the English copy. For example, "pt-BR" finds the Brazilian entry, but a
        // bare "pt" reaching this line unchanged gets English rather than either Portuguese entry.
        // getValue throws NoSuchElementException when the key is absent, so the "en" entry must
        // stay in the list; without it, every unsupported language would crash here instead of
        // falling back. For Chinese, the returned copy's localeId still reads "zh-Hans" or
        // "zh-Hant", not the "zh-CN" or "zh-TW" key it was found under, so callers should not feed
        // localeId back into this lookup expecting the same key.
        return copies[code] ?: copies.getValue("en")
    }

    /**
     * The set holds the map's keys, so it lists "zh-CN" and "zh-TW" rather than "zh-Hans" and
     * "zh-Hant", and it iterates in the list's order. Callers that check membership against this
     * set must use the same normalized spelling that copy() looks up with, or a supported language
     * will appear unsupported. The getter returns the map's own key set each time instead of
     * building a new set. That map is private and never modified after it is built.
     */
    val supportedLanguageCodes: Set<String>
        get() = copies.keys
}
