/*
 * Maps a fixed set of German settings-screen labels to their counterparts in twenty language
 * codes, with German as the lookup key. The German list and each language's list are aligned by
 * position. On first use of the object, each list is checked for length and zipped with the German
 * keys into one map per language. Callers pass a language code and the exact German label. `text`
 * normalizes the code through `AlneMexTextExtraTranslations` first, `english` always reads the
 * English map, and `hasCompleteTranslation` reports whether a raw code has a full, non-blank set.
 * All tables are immutable and built once, so lookups need no particular call order.
 */
package com.alnemex.android.i18n

/**
 * As a Kotlin object it is initialized once, on first access. The property initializers below run
 * top to bottom, so `sourceKeys` is filled before `valuesByLanguage` reads it, and both are filled
 * before `translations` zips them. Reordering these declarations would make the German entry or
 * the zip read a list that is still null, because object properties referenced before their
 * initializer has run hold their default value.
 */
object AlneMexSettingsInformationArchitectureTranslations {
    /**
     * These 23 German labels are both the lookup keys and the reference order: the string at index
     * i here is the key for the string at index i in every other language's list. Lookups match
     * the whole string exactly, so changing spacing or punctuation, such as the ampersand in
     * "Einladen & Empfehlen", changes the key callers must pass. Adding a label means inserting it
     * here and in every list below at the same index, or the size check in `translations` fails.
     * Keys must stay distinct, since `toMap` keeps only the last value for a repeated key.
     */
    internal val sourceKeys: List<String> =
        listOf(
            "Produktverständnis",
            "Identität und Wallet verwalten",
            "Sichern und wiederherstellen",
            "Einladen & Empfehlen",
            "Persönlich einladen oder AlneMex teilen",
            "App-Einstellungen",
            "Sprache, Schutz, Benachrichtigungen und Darstellung",
            "Erweitert",
            "Datenserver, Netzwerk und Zahlungswege",
            "Main/Test, Automatik, Seeds und Bootstrap",
            "Weitere Funktionen",
            "Spiele, Zugänge, Zahlungen und Experimente",
            "Schlüssel & Zugänge",
            "Experimentelles",
            "Über und Rechtliches",
            "Version, Support und Rechtliches",
            "Speicher & Schutz",
            "Backup-Inhalt",
            "Backups verwalten",
            "Backup erstellen",
            "Wichtig",
            "AlneMex teilen",
            "Weitere"
        )

    /**
     * Per-language label lists keyed by language code, each expected to hold 23 entries in the
     * same order as `sourceKeys`. German reuses `sourceKeys` itself, so its map sends every label
     * to itself. Example: index 7 is "Erweitert", which pairs with "Advanced" in the English list
     * and "Avanzado" in the Spanish one. Codes are stored exactly as written here, with
     * region-tagged ones such as pt-PT and zh-TW using a hyphen and that letter case. A lookup
     * must arrive in that form to match.
     */
    private val valuesByLanguage: Map<String, List<String>> =
        mapOf(
            "de" to sourceKeys,
            "en" to listOf(
                "Product understanding",
                "Manage identity and wallet",
                "Back up and restore",
                "Invite & Recommend",
                "Invite someone personally or share AlneMex",
                "App Settings",
                "Language, protection, notifications and appearance",
                "Advanced",
                "Data server, network and payment routes",
                "Main/Test, automatic routing, seeds and bootstrap",
                "More Features",
                "Games, access, payments and experiments",
                "Keys & Access",
                "Experimental",
                "About & Legal",
                "Version, support and legal",
                "Storage & Protection",
                "Backup Contents",
                "Manage Backups",
                "Create Backup",
                "Important",
                "Share AlneMex",
                "More"
            ),
            "es" to listOf(
                "Comprender el producto",
                "Gestionar identidad y billetera",
                "Crear copias y restaurar",
                "Invitar y recomendar",
                "Invitar personalmente o compartir AlneMex",
                "Ajustes de la aplicación",
                "Idioma, protección, notificaciones y apariencia",
                "Avanzado",
                "Servidor de datos, red y rutas de pago",
                "Main/Test, enrutamiento automático, nodos semilla y arranque",
                "Más funciones",
                "Juegos, accesos, pagos y experimentos",
                "Claves y accesos",
                "Experimental",
                "Acerca de y aspectos legales",
                "Versión, soporte y aspectos legales",
                "Almacenamiento y protección",
                "Contenido de la copia de seguridad",
                "Gestionar copias de seguridad",
                "Crear copia de seguridad",
                "Importante",
                "Compartir AlneMex",
                "Más"
            ),
            "fr" to listOf(
                "Comprendre le produit",
                "Gérer l’identité et le portefeuille",
                "Sauvegarder et restaurer",
                "Inviter et recommander",
                "Inviter personnellement ou partager AlneMex",
                "Réglages de l’application",
                "Langue, protection, notifications et apparence",
                "Avancé",
                "Serveur de données, réseau et voies de paiement",
                "Main/Test, routage automatique, nœuds de départ et amorçage",
                "Autres fonctions",
                "Jeux, accès, paiements et expérimentations",
                "Clés et accès",
                "Expérimental",
                "À propos et mentions légales",
                "Version, assistance et mentions légales",
                "Stockage et protection",
                "Contenu de la sauvegarde",
                "Gérer les sauvegardes",
                "Créer une sauvegarde",
                "Important",
                "Partager AlneMex",
                "Plus"
            ),
            "pt-PT" to listOf(
                "Compreender o produto",
                "Gerir identidade e carteira",
                "Fazer cópia e restaurar",
                "Convidar e recomendar",
                "Convidar pessoalmente ou partilhar o AlneMex",
                "Definições da aplicação",
                "Idioma, proteção, notificações e aspeto",
                "Avançado",
                "Servidor de dados, rede e rotas de pagamento",
                "Main/Test, encaminhamento automático, sementes e arranque",
                "Mais funções",
                "Jogos, acessos, pagamentos e experiências",
                "Chaves e acessos",
                "Experimental",
                "Sobre e informações legais",
                "Versão, suporte e informações legais",
                "Armazenamento e proteção",
                "Conteúdo da cópia de segurança",
                "Gerir cópias de segurança",
                "Criar cópia de segurança",
                "Importante",
                "Partilhar o AlneMex",
                "Mais"
            ),
            "pt-BR" to listOf(
                "Compreender o produto",
                "Gerenciar identidade e carteira",
                "Fazer backup e restaurar",
                "Convidar e recomendar",
                "Convidar pessoalmente ou compartilhar o AlneMex",
                "Configurações do aplicativo",
                "Idioma, proteção, notificações e aparência",
                "Avançado",
                "Servidor de dados, rede e rotas de pagamento",
                "Main/Test, roteamento automático, sementes e inicialização",
                "Mais recursos",
                "Jogos, acessos, pagamentos e experimentos",
                "Chaves e acessos",
                "Experimental",
                "Sobre e informações legais",
                "Versão, suporte e informações legais",
                "Armazenamento e proteção",
                "Conteúdo do backup",
                "Gerenciar backups",
                "Criar backup",
                "Importante",
                "Compartilhar o AlneMex",
                "Mais"
            ),
            "zh-CN" to listOf(
                "了解产品",
                "管理身份和钱包",
                "备份与恢复",
                "邀请与推荐",
                "单独邀请好友或分享 AlneMex",
                "应用设置",
                "语言、保护、通知和外观",
                "高级",
                "数据服务器、网络和支付路径",
                "主网/测试网、自动路由、种子节点和引导节点",
                "更多功能",
                "游戏、访问、支付和实验功能",
                "密钥与访问",
                "实验功能",
                "关于与法律信息",
                "版本、支持与法律信息",
                "存储与保护",
                "备份内容",
                "管理备份",
                "创建备份",
                "重要",
                "分享 AlneMex",
                "更多"
            ),
            "zh-TW" to listOf(
                "瞭解產品",
                "管理身分與錢包",
                "備份與還原",
                "邀請與推薦",
                "個別邀請好友或分享 AlneMex",
                "App 設定",
                "語言、保護、通知與外觀",
                "進階",
                "資料伺服器、網路與付款路徑",
                "主網/測試網、自動路由、種子節點與引導節點",
                "更多功能",
                "遊戲、存取、付款與實驗功能",
                "金鑰與存取",
                "實驗功能",
                "關於與法律資訊",
                "版本、支援與法律資訊",
                "儲存與保護",
                "備份內容",
                "管理備份",
                "建立備份",
                "重要",
                "分享 AlneMex",
                "更多"
            ),
            "ja" to listOf(
                "製品を理解する",
                "ID とウォレットを管理",
                "バックアップと復元",
                "招待とおすすめ",
                "個別に招待するか AlneMex を共有",
                "アプリ設定",
                "言語、保護、通知、表示",
                "詳細設定",
                "データサーバー、ネットワーク、支払い経路",
                "メイン/テスト、自動ルーティング、シード、ブートストラップ",
                "その他の機能",
                "ゲーム、アクセス、支払い、実験機能",
                "キーとアクセス",
                "実験機能",
                "アプリ情報と法的情報",
                "バージョン、サポート、法的情報",
                "保存先と保護",
                "バックアップ内容",
                "バックアップを管理",
                "バックアップを作成",
                "重要",
                "KBeamを共有",
                "その他"
            ),
            "ko" to listOf(
                "제품 이해",
                "신원 및 지갑 관리",
                "백업 및 복원",
                "초대 및 추천",
                "개인적으로 초대하거나 AlneMex 공유",
                "앱 설정",
                "언어, 보호, 알림 및 화면",
                "고급",
                "데이터 서버, 네트워크 및 결제 경로",
                "메인/테스트, 자동 라우팅, 시드 및 부트스트랩",
                "추가 기능",
                "게임, 액세스, 결제 및 실험 기능",
                "키 및 액세스",
                "실험 기능",
                "정보 및 법적 고지",
                "버전, 지원 및 법적 고지",
                "저장소 및 보호",
                "백업 내용",
                "백업 관리",
                "백업 만들기",
                "중요",
                "AlneMex 공유",
                "기타"
            ),
            "ru" to listOf(
                "Понимание продукта",
                "Управление идентичностью и кошельком",
                "Резервное копирование и восстановление",
                "Приглашения и рекомендации",
                "Пригласить лично или поделиться AlneMex",
                "Настройки приложения",
                "Язык, защита, уведомления и оформление",
                "Дополнительно",
                "Сервер данных, сеть и маршруты платежей",
                "Основная/тестовая сеть, автоматика, начальные узлы и загрузка",
                "Другие функции",
                "Игры, доступ, платежи и эксперименты",
                "Ключи и доступ",
                "Экспериментальные функции",
                "О приложении и правовая информация",
                "Версия, поддержка и правовая информация",
                "Хранилище и защита",
                "Содержимое резервной копии",
                "Управление резервными копиями",
                "Создать резервную копию",
                "Важно",
                "Поделиться AlneMex",
                "Ещё"
            ),
            "ar" to listOf(
                "فهم المنتج",
                "إدارة الهوية والمحفظة",
                "النسخ الاحتياطي والاستعادة",
                "الدعوة والتوصية",
                "دعوة شخص مباشرة أو مشاركة AlneMex",
                "إعدادات التطبيق",
                "اللغة والحماية والإشعارات والمظهر",
                "متقدم",
                "خادم البيانات والشبكة ومسارات الدفع",
                "الرئيسية/الاختبار والتوجيه التلقائي والبذور والتمهيد",
                "المزيد من الميزات",
                "الألعاب والوصول والمدفوعات والميزات التجريبية",
                "المفاتيح والوصول",
                "ميزات تجريبية",
                "حول التطبيق والمعلومات القانونية",
                "الإصدار والدعم والمعلومات القانونية",
                "التخزين والحماية",
                "محتوى النسخة الاحتياطية",
                "إدارة النسخ الاحتياطية",
                "إنشاء نسخة احتياطية",
                "مهم",
                "مشاركة AlneMex",
                "المزيد"
            ),
            "hi" to listOf(
                "उत्पाद को समझें",
                "पहचान और वॉलेट प्रबंधित करें",
                "बैकअप और पुनर्स्थापना",
                "आमंत्रित करें और अनुशंसा करें",
                "व्यक्तिगत रूप से आमंत्रित करें या AlneMex साझा करें",
                "ऐप सेटिंग्स",
                "भाषा, सुरक्षा, सूचनाएं और रूप",
                "उन्नत",
                "डेटा सर्वर, नेटवर्क और भुगतान मार्ग",
                "मेन/टेस्ट, स्वचालित रूटिंग, सीड और बूटस्ट्रैप",
                "अधिक सुविधाएं",
                "गेम, पहुंच, भुगतान और प्रायोगिक सुविधाएं",
                "कुंजियां और पहुंच",
                "प्रायोगिक",
                "परिचय और कानूनी जानकारी",
                "संस्करण, सहायता और कानूनी जानकारी",
                "स्टोरेज और सुरक्षा",
                "बैकअप की सामग्री",
                "बैकअप प्रबंधित करें",
                "बैकअप बनाएं",
                "महत्वपूर्ण",
                "AlneMex साझा करें",
                "अन्य"
            ),
            "it" to listOf(
                "Comprendere il prodotto",
                "Gestisci identità e portafoglio",
                "Backup e ripristino",
                "Invita e consiglia",
                "Invita personalmente o condividi AlneMex",
                "Impostazioni dell’app",
                "Lingua, protezione, notifiche e aspetto",
                "Avanzate",
                "Server dati, rete e percorsi di pagamento",
                "Main/Test, instradamento automatico, seed e bootstrap",
                "Altre funzioni",
                "Giochi, accessi, pagamenti ed esperimenti",
                "Chiavi e accessi",
                "Sperimentale",
                "Informazioni e note legali",
                "Versione, assistenza e note legali",
                "Archiviazione e protezione",
                "Contenuto del backup",
                "Gestisci backup",
                "Crea backup",
                "Importante",
                "Condividi AlneMex",
                "Altro"
            ),
            "nl" to listOf(
                "Product begrijpen",
                "Identiteit en wallet beheren",
                "Back-up maken en herstellen",
                "Uitnodigen en aanbevelen",
                "Persoonlijk uitnodigen of AlneMex delen",
                "App-instellingen",
                "Taal, beveiliging, meldingen en weergave",
                "Geavanceerd",
                "Dataserver, netwerk en betalingsroutes",
                "Main/Test, automatische routering, seeds en bootstrap",
                "Meer functies",
                "Games, toegang, betalingen en experimenten",
                "Sleutels en toegang",
                "Experimenteel",
                "Over en juridisch",
                "Versie, ondersteuning en juridisch",
                "Opslag en beveiliging",
                "Back-upinhoud",
                "Back-ups beheren",
                "Back-up maken",
                "Belangrijk",
                "AlneMex delen",
                "Meer"
            ),
            "pl" to listOf(
                "Zrozumienie produktu",
                "Zarządzaj tożsamością i portfelem",
                "Kopia zapasowa i przywracanie",
                "Zaproś i poleć",
                "Zaproś osobiście lub udostępnij AlneMex",
                "Ustawienia aplikacji",
                "Język, ochrona, powiadomienia i wygląd",
                "Zaawansowane",
                "Serwer danych, sieć i ścieżki płatności",
                "Main/Test, automatyczne trasowanie, seedy i bootstrap",
                "Więcej funkcji",
                "Gry, dostęp, płatności i eksperymenty",
                "Klucze i dostęp",
                "Eksperymentalne",
                "Informacje i kwestie prawne",
                "Wersja, pomoc i kwestie prawne",
                "Pamięć i ochrona",
                "Zawartość kopii zapasowej",
                "Zarządzaj kopiami zapasowymi",
                "Utwórz kopię zapasową",
                "Ważne",
                "Udostępnij AlneMex",
                "Więcej"
            ),
            "tr" to listOf(
                "Ürünü anlama",
                "Kimliği ve cüzdanı yönet",
                "Yedekle ve geri yükle",
                "Davet et ve öner",
                "Kişisel olarak davet et veya AlneMex’i paylaş",
                "Uygulama ayarları",
                "Dil, koruma, bildirimler ve görünüm",
                "Gelişmiş",
                "Veri sunucusu, ağ ve ödeme yolları",
                "Ana/Test, otomatik yönlendirme, seed’ler ve bootstrap",
                "Diğer özellikler",
                "Oyunlar, erişim, ödemeler ve deneyler",
                "Anahtarlar ve erişim",
                "Deneysel",
                "Hakkında ve yasal bilgiler",
                "Sürüm, destek ve yasal bilgiler",
                "Depolama ve koruma",
                "Yedek içeriği",
                "Yedekleri yönet",
                "Yedek oluştur",
                "Önemli",
                "AlneMex’i paylaş",
                "Diğer"
            ),
            "el" to listOf(
                "Κατανόηση του προϊόντος",
                "Διαχείριση ταυτότητας και πορτοφολιού",
                "Αντίγραφα ασφαλείας και επαναφορά",
                "Πρόσκληση και προτάσεις",
                "Προσωπική πρόσκληση ή κοινοποίηση του AlneMex",
                "Ρυθμίσεις εφαρμογής",
                "Γλώσσα, προστασία, ειδοποιήσεις και εμφάνιση",
                "Για προχωρημένους",
                "Διακομιστής δεδομένων, δίκτυο και διαδρομές πληρωμών",
                "Κύριο/Δοκιμαστικό, αυτόματη δρομολόγηση, seeds και bootstrap",
                "Περισσότερες λειτουργίες",
                "Παιχνίδια, πρόσβαση, πληρωμές και πειράματα",
                "Κλειδιά και πρόσβαση",
                "Πειραματικό",
                "Πληροφορίες και νομικά",
                "Έκδοση, υποστήριξη και νομικά",
                "Αποθήκευση και προστασία",
                "Περιεχόμενο αντιγράφου ασφαλείας",
                "Διαχείριση αντιγράφων ασφαλείας",
                "Δημιουργία αντιγράφου ασφαλείας",
                "Σημαντικά",
                "Κοινοποίηση AlneMex",
                "Περισσότερα"
            ),
            "cs" to listOf(
                "Porozumění produktu",
                "Spravovat identitu a peněženku",
                "Zálohovat a obnovit",
                "Pozvat a doporučit",
                "Pozvat osobně nebo sdílet AlneMex",
                "Nastavení aplikace",
                "Jazyk, ochrana, oznámení a vzhled",
                "Pokročilé",
                "Datový server, síť a platební trasy",
                "Main/Test, automatické směrování, seed uzly a bootstrap",
                "Další funkce",
                "Hry, přístupy, platby a experimenty",
                "Klíče a přístupy",
                "Experimentální",
                "O aplikaci a právní informace",
                "Verze, podpora a právní informace",
                "Úložiště a ochrana",
                "Obsah zálohy",
                "Spravovat zálohy",
                "Vytvořit zálohu",
                "Důležité",
                "Sdílet AlneMex",
                "Další"
            ),
            "sk" to listOf(
                "Pochopenie produktu",
                "Spravovať identitu a peňaženku",
                "Zálohovať a obnoviť",
                "Pozvať a odporučiť",
                "Pozvať osobne alebo zdieľať AlneMex",
                "Nastavenia aplikácie",
                "Jazyk, ochrana, oznámenia a vzhľad",
                "Rozšírené",
                "Dátový server, sieť a platobné trasy",
                "Main/Test, automatické smerovanie, seed uzly a bootstrap",
                "Ďalšie funkcie",
                "Hry, prístupy, platby a experimenty",
                "Kľúče a prístupy",
                "Experimentálne",
                "O aplikácii a právne informácie",
                "Verzia, podpora a právne informácie",
                "Úložisko a ochrana",
                "Obsah zálohy",
                "Spravovať zálohy",
                "Vytvoriť zálohu",
                "Dôležité",
                "Zdieľať AlneMex",
                "Ďalšie"
            )
        )

    /**
     * Builds one German-to-target map per language by checking the length and then zipping.
     * `require` throws `IllegalArgumentException` naming the language if its list is longer or
     * shorter than `sourceKeys`. Because this runs during object initialization, that failure
     * surfaces on the first access to any member rather than on a particular lookup, and no
     * partial table is kept. Without the check, `zip` would silently drop the surplus entries of
     * the longer list. A label missing from the middle of a list would shift every later label by
     * one; the count check catches that, though not two labels swapped within a list.
     */
    private val translations: Map<String, Map<String, String>> =
        valuesByLanguage.mapValues { (languageCode, values) ->
            require(values.size == sourceKeys.size) {
                "Settings IA translation count mismatch for $languageCode"
            }
            // `zip` pairs by index, so in the English map the key "Backup erstellen" (index 19)
            // maps to "Create Backup". `toMap` keeps the order of `sourceKeys`, and `mapValues`
            // keeps the language codes in their declaration order.
            sourceKeys.zip(values).toMap()
        }

    /**
     * The exact codes that have a table, in declaration order from de to sk. These are the raw,
     * un-normalized strings, which is the form `hasCompleteTranslation` expects as its argument.
     */
    internal val languageCodes: Set<String> = translations.keys

    /**
     * Passes the caller's code through `AlneMexTextExtraTranslations.normalizeCode` before the
     * lookup, so a table is found only if the normalized result equals one of `languageCodes`.
     * Returns null when that code has no table or when `source` is not an exact German key. It
     * never falls back to English or to the source text, so the caller chooses any fallback.
     * Example: if the code normalizes to "fr" and `source` is "Wichtig", the result is
     * "Important". For a code normalizing to "de", any known key comes back unchanged.
     */
    fun text(languageCode: String, source: String): String? =
        translations[AlneMexTextExtraTranslations.normalizeCode(languageCode)]?.get(source)

    /**
     * Reads the English table directly, with no code normalization. `getValue` cannot throw here
     * because "en" is one of the fixed keys of `valuesByLanguage`. The result is null only when
     * `source` is not an exact German key, for example when the English "Advanced" is passed
     * instead of "Erweitert".
     */
    fun english(source: String): String? = translations.getValue("en")[source]

    /**
     * Takes the code as-is, without `normalizeCode`, so it must already equal a member of
     * `languageCodes`. An unknown code gives a null key set, which does not equal the key set, so
     * the result is false. Because `&&` short-circuits, `getValue` is never reached for such a
     * code and cannot throw. For a known code the key sets match once initialization's size check
     * has passed and the keys are distinct. In practice the result then depends on every
     * translated label containing a non-whitespace character; an entry of "" or " " makes it
     * false.
     */
    internal fun hasCompleteTranslation(languageCode: String): Boolean =
        translations[languageCode]?.keys == sourceKeys.toSet() &&
                translations.getValue(languageCode).values.all { it.isNotBlank() }
}
