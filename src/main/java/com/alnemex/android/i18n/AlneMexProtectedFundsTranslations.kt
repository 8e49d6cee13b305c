/*
 * Pairs each of the wallet's Protected Funds source strings with an English text and with
 * translations in eighteen languages, and answers lookups by language code and source string. The
 * source list from ProtectedFundsText is read once, then zipped by position with a hard-coded
 * English list and with one hard-coded list per language, so the nth entry of every list must
 * describe the nth source. Everything is built once, in declaration order, when the object is
 * first touched: the fields above the init block, then the init checks, then the per-language map
 * with its own count check per language. A failed check throws during that first access, so a
 * mismatch appears as an initialization failure rather than as a missing string at display time.
 * After that the maps are only read, through text, english and supportedLanguageCodes.
 */
package com.alnemex.android.i18n

import com.alnemex.android.wallet.ProtectedFundsText

/**
 * Built on first access through JVM class initialization, so an exception from any require below
 * reaches that first caller wrapped in ExceptionInInitializerError, and later accesses fail with
 * NoClassDefFoundError instead of retrying the checks.
 */
object AlneMexProtectedFundsTranslations {
    /**
     * The shared key list: every map here is keyed by these exact strings, compared with equals,
     * so a lookup must pass one of these values and any other string is never found. Its size and
     * uniqueness are checked in init, and its order decides which entry of each hard-coded list it
     * pairs with.
     */
    private val sources = ProtectedFundsText.localizedSources

    /**
     * zip pairs by position and stops at the shorter list, then toMap keeps the last value for a
     * repeated key, so a short English list or a repeated source leaves fewer than sources.size
     * entries, which the init check rejects. Example: sources[0] gets "Protected funds",
     * sources[11] gets "Predefined recipients can recover after inactivity." and sources[32] gets
     * "Only predefined recipients". Entries must stay in source order, because the checks count
     * entries but never compare their meaning.
     */
    private val english = sources.zip(
        listOf(
            "Protected funds", "Review rules before moving funds.",
            "Preview only", "Nothing is created, signed, or sent.",
            "Recipient lock", "Only the selected address can receive the payment.",
            "Scheduled payment", "The payment can only execute after the selected time.",
            "Savings lock", "Funds stay locked until the selected time.",
            "Inactivity protection", "Predefined recipients can recover after inactivity.",
            "Condition", "Trigger", "Cancellation", "Executor reward", "Details",
            "Selected recipient address", "Signed payment", "Possible until execution",
            "Not required", "Predefined return path", "Selected time reached",
            "Depends on variant", "Optional", "Refund to sender",
            "Lock period ended", "No early cancellation after funding",
            "Separate recovery path", "Inactivity period ended",
            "By timely activity", "Reserved",
            "Only predefined recipients",
        ),
    ).toMap()

    /**
     * Raw translation lists keyed by language code, each in the same positional order as the
     * English list and each required to hold exactly sources.size entries when translations is
     * built. Keys are matched exactly and case-sensitively, so "pt-PT" and "pt-BR" are separate
     * entries and a bare "pt" or "zh" finds nothing. English has no key here and is served only by
     * english. The same text in several languages, such as "Prevista", is harmless because the
     * inner keys are sources, not translated values.
     */
    private val values: Map<String, List<String>> = mapOf(
        "es" to listOf(
            "Fondos protegidos", "Revisa las reglas antes de mover fondos.",
            "Solo vista previa", "No se crea, firma ni envía nada.",
            "Bloqueo de destinatario", "Solo la dirección seleccionada puede recibir el pago.",
            "Pago programado", "El pago solo puede ejecutarse después de la hora seleccionada.",
            "Bloqueo de ahorros", "Los fondos permanecen bloqueados hasta la hora seleccionada.",
            "Protección por inactividad", "Los destinatarios predefinidos pueden recuperar tras un periodo de inactividad.",
            "Condición", "Activador", "Cancelación", "Recompensa del ejecutor",
            "Detalles", "Dirección de destinatario seleccionada", "Pago firmado",
            "Posible hasta la ejecución", "No necesaria", "Ruta de retorno predefinida",
            "Hora seleccionada alcanzada", "Depende de la variante", "Opcional",
            "Reembolso al remitente", "Periodo de bloqueo finalizado",
            "Sin cancelación anticipada tras la financiación", "Ruta de recuperación separada",
            "Periodo de inactividad finalizado", "Mediante actividad a tiempo", "Prevista",
            "Solo destinatarios predefinidos",
        ),
        "fr" to listOf(
            "Fonds protégés", "Vérifiez les règles avant de déplacer des fonds.",
            "Aperçu uniquement", "Aucun élément n’est créé, signé ou envoyé.",
            "Verrouillage du destinataire", "Seule l’adresse sélectionnée peut recevoir le paiement.",
            "Paiement programmé", "Le paiement ne peut être exécuté qu’après l’heure sélectionnée.",
            "Verrouillage de l’épargne", "Les fonds restent bloqués jusqu’à l’heure sélectionnée.",
            "Protection contre l’inactivité", "Les bénéficiaires prédéfinis peuvent récupérer les fonds après une période d’inactivité.",
            "Condition", "Déclencheur", "Annulation", "Récompense de l’exécuteur",
            "Détails", "Adresse du destinataire sélectionnée", "Paiement signé",
            "Possible jusqu’à l’exécution", "Non requise", "Chemin de retour prédéfini",
            "Heure sélectionnée atteinte", "Selon la variante", "Facultative",
            "Remboursement à l’expéditeur", "Période de blocage terminée",
            "Pas d’annulation anticipée après financement", "Chemin de récupération distinct",
            "Période d’inactivité terminée", "Par une activité effectuée à temps", "Prévue",
            "Uniquement les bénéficiaires prédéfinis",
        ),
        "pt-PT" to listOf(
            "Fundos protegidos", "Reveja as regras antes de movimentar fundos.",
            "Apenas pré-visualização", "Nada é criado, assinado ou enviado.",
            "Bloqueio de destinatário", "Apenas o endereço selecionado pode receber o pagamento.",
            "Pagamento agendado", "O pagamento só pode ser executado após a hora selecionada.",
            "Bloqueio de poupança", "Os fundos ficam bloqueados até à hora selecionada.",
            "Proteção por inatividade", "Os destinatários predefinidos podem recuperar após um período de inatividade.",
            "Condição", "Acionador", "Cancelamento", "Recompensa do executor",
            "Detalhes", "Endereço do destinatário selecionado", "Pagamento assinado",
            "Possível até à execução", "Não necessária", "Caminho de devolução predefinido",
            "Hora selecionada atingida", "Depende da variante", "Opcional",
            "Reembolso ao remetente", "Período de bloqueio terminado",
            "Sem cancelamento antecipado após o financiamento", "Caminho de recuperação separado",
            "Período de inatividade terminado", "Através de atividade atempada", "Prevista",
            "Apenas destinatários predefinidos",
        ),
        "pt-BR" to listOf(
            "Fundos protegidos", "Revise as regras antes de movimentar fundos.",
            "Somente visualização", "Nada é criado, assinado ou enviado.",
            "Bloqueio de destinatário", "Somente o endereço selecionado pode receber o pagamento.",
            "Pagamento agendado", "O pagamento só pode ser executado após o horário selecionado.",
            "Bloqueio de poupança", "Os fundos ficam bloqueados até o horário selecionado.",
            "Proteção por inatividade", "Destinatários predefinidos podem recuperar após um período de inatividade.",
            "Condição", "Acionador", "Cancelamento", "Recompensa do executor",
            "Detalhes", "Endereço do destinatário selecionado", "Pagamento assinado",
            "Possível até a execução", "Não necessária", "Caminho de devolução predefinido",
            "Horário selecionado atingido", "Depende da variante", "Opcional",
            "Reembolso ao remetente", "Período de bloqueio encerrado",
            "Sem cancelamento antecipado após o financiamento", "Caminho de recuperação separado",
            "Período de inatividade encerrado", "Por meio de atividade dentro do prazo", "Prevista",
            "Somente destinatários predefinidos",
        ),
        "zh-CN" to listOf(
            "受保护资金", "在转移资金前检查规则。", "仅预览",
            "不会创建、签名或发送任何内容。", "收款人锁定",
            "只有选定地址可以接收付款。", "定时付款",
            "付款只能在选定时间之后执行。", "储蓄锁定",
            "资金在选定时间之前保持锁定。", "闲置保护",
            "闲置一段时间后，预设收款人可以恢复资金。", "条件",
            "触发方式", "取消", "执行者奖励", "详情", "选定的收款地址",
            "已签名付款", "执行前可以取消", "不需要", "预设返还路径",
            "已到选定时间", "取决于方案", "可选", "退还给发送方",
            "锁定期已结束", "注资后不能提前取消", "独立恢复路径",
            "闲置期已结束", "通过及时活动", "已预留", "仅限预设收款人",
        ),
        "zh-TW" to listOf(
            "受保護資金", "移動資金前先檢查規則。", "僅預覽",
            "不會建立、簽署或傳送任何內容。", "收款人鎖定",
            "只有選定地址可以接收付款。", "排程付款",
            "付款只能在選定時間之後執行。", "儲蓄鎖定",
            "資金在選定時間之前維持鎖定。", "閒置保護",
            "閒置一段時間後，預設收款人可以復原資金。", "條件",
            "觸發方式", "取消", "執行者獎勵", "詳細資料", "選定的收款地址",
            "已簽署付款", "執行前可以取消", "不需要", "預設返還路徑",
            "已到選定時間", "取決於方案", "選用", "退還給傳送方",
            "鎖定期已結束", "注資後不能提前取消", "獨立復原路徑",
            "閒置期已結束", "透過及時活動", "已預留", "僅限預設收款人",
        ),
        "ja" to listOf(
            "保護された資金", "資金を移動する前にルールを確認します。", "プレビューのみ",
            "作成、署名、送信は行われません。", "受取人ロック",
            "選択したアドレスだけが支払いを受け取れます。", "予約支払い",
            "選択した時刻以降にのみ支払いを実行できます。", "貯蓄ロック",
            "選択した時刻まで資金はロックされます。", "非アクティブ保護",
            "一定期間アクティビティがない場合、事前指定した受取人が資金を復旧できます。", "条件",
            "トリガー", "キャンセル", "実行者報酬", "詳細", "選択した受取人アドレス",
            "署名済み支払い", "実行まで可能", "不要", "事前指定した返却経路",
            "選択した時刻に到達", "種類による", "任意", "送信者へ返金",
            "ロック期間終了", "資金投入後の早期キャンセル不可", "別の復旧経路",
            "非アクティブ期間終了", "期限内のアクティビティによる", "予約済み",
            "事前指定した受取人のみ",
        ),
        "ko" to listOf(
            "보호된 자금", "자금을 이동하기 전에 규칙을 검토하세요.", "미리보기 전용",
            "생성, 서명 또는 전송되는 항목이 없습니다.", "수신자 잠금",
            "선택한 주소만 결제를 받을 수 있습니다.", "예약 결제",
            "선택한 시간 이후에만 결제를 실행할 수 있습니다.", "저축 잠금",
            "선택한 시간까지 자금이 잠긴 상태로 유지됩니다.", "비활동 보호",
            "일정 기간 활동이 없으면 미리 지정한 수신자가 자금을 복구할 수 있습니다.", "조건",
            "트리거", "취소", "실행자 보상", "세부 정보", "선택한 수신자 주소",
            "서명된 결제", "실행 전까지 가능", "필요 없음", "미리 지정된 반환 경로",
            "선택한 시간 도달", "유형에 따라 다름", "선택 사항", "발신자에게 환불",
            "잠금 기간 종료", "자금 예치 후 조기 취소 불가", "별도 복구 경로",
            "비활동 기간 종료", "기한 내 활동으로", "예약됨", "미리 지정된 수신자만",
        ),
        "ru" to listOf(
            "Защищённые средства", "Проверьте правила перед перемещением средств.",
            "Только предварительный просмотр", "Ничего не создаётся, не подписывается и не отправляется.",
            "Привязка получателя", "Только выбранный адрес может получить платёж.",
            "Запланированный платёж", "Платёж можно выполнить только после выбранного времени.",
            "Блокировка сбережений", "Средства остаются заблокированными до выбранного времени.",
            "Защита при неактивности", "После периода неактивности заранее заданные получатели могут восстановить средства.",
            "Условие", "Триггер", "Отмена", "Вознаграждение исполнителя", "Подробности",
            "Выбранный адрес получателя", "Подписанный платёж", "Возможна до исполнения",
            "Не требуется", "Заранее заданный путь возврата", "Выбранное время наступило",
            "Зависит от варианта", "Необязательно", "Возврат отправителю",
            "Период блокировки завершён", "Без досрочной отмены после финансирования",
            "Отдельный путь восстановления", "Период неактивности завершён",
            "Своевременной активностью", "Предусмотрено", "Только заранее заданные получатели",
        ),
        "ar" to listOf(
            "الأموال المحمية", "راجع القواعد قبل نقل الأموال.", "معاينة فقط",
            "لن يتم إنشاء أي شيء أو توقيعه أو إرساله.", "قفل المستلم",
            "يمكن للعنوان المحدد فقط استلام الدفعة.", "دفعة مجدولة",
            "لا يمكن تنفيذ الدفعة إلا بعد الوقت المحدد.", "قفل الادخار",
            "تبقى الأموال مقفلة حتى الوقت المحدد.", "الحماية من عدم النشاط",
            "يمكن للمستلمين المحددين مسبقًا استرداد الأموال بعد فترة من عدم النشاط.", "الشرط",
            "المشغّل", "الإلغاء", "مكافأة المنفذ", "التفاصيل", "عنوان المستلم المحدد",
            "دفعة موقعة", "ممكن حتى التنفيذ", "غير مطلوبة", "مسار إرجاع محدد مسبقًا",
            "تم بلوغ الوقت المحدد", "يعتمد على النوع", "اختياري", "رد الأموال إلى المرسل",
            "انتهت فترة القفل", "لا إلغاء مبكر بعد التمويل", "مسار استرداد منفصل",
            "انتهت فترة عدم النشاط", "من خلال نشاط في الوقت المناسب", "مخصصة",
            "المستلمون المحددون مسبقًا فقط",
        ),
        "hi" to listOf(
            "सुरक्षित धनराशि", "धनराशि भेजने से पहले नियमों की समीक्षा करें।", "केवल पूर्वावलोकन",
            "कुछ भी बनाया, हस्ताक्षरित या भेजा नहीं जाएगा।", "प्राप्तकर्ता लॉक",
            "केवल चुना गया पता भुगतान प्राप्त कर सकता है।", "निर्धारित भुगतान",
            "भुगतान केवल चुने गए समय के बाद किया जा सकता है।", "बचत लॉक",
            "चुने गए समय तक धनराशि लॉक रहती है।", "निष्क्रियता सुरक्षा",
            "निष्क्रियता की अवधि के बाद पहले से तय प्राप्तकर्ता धनराशि पुनर्प्राप्त कर सकते हैं।", "शर्त",
            "ट्रिगर", "रद्द करना", "निष्पादक पुरस्कार", "विवरण",
            "चुना गया प्राप्तकर्ता पता", "हस्ताक्षरित भुगतान",
            "निष्पादन तक संभव", "आवश्यक नहीं", "पहले से तय वापसी मार्ग",
            "चुना गया समय पूरा", "प्रकार पर निर्भर", "वैकल्पिक",
            "प्रेषक को धनवापसी", "लॉक अवधि समाप्त",
            "फंडिंग के बाद जल्दी रद्द नहीं", "अलग पुनर्प्राप्ति मार्ग",
            "निष्क्रियता अवधि समाप्त", "समय पर गतिविधि से", "आरक्षित",
            "केवल पहले से तय प्राप्तकर्ता",
        ),
        "it" to listOf(
            "Fondi protetti", "Controlla le regole prima di spostare fondi.",
            "Solo anteprima", "Non viene creato, firmato o inviato nulla.",
            "Blocco del destinatario", "Solo l’indirizzo selezionato può ricevere il pagamento.",
            "Pagamento programmato", "Il pagamento può essere eseguito solo dopo l’ora selezionata.",
            "Blocco risparmio", "I fondi restano bloccati fino all’ora selezionata.",
            "Protezione dall’inattività", "Dopo un periodo di inattività, i destinatari predefiniti possono recuperare i fondi.",
            "Condizione", "Attivazione", "Annullamento", "Ricompensa dell’esecutore",
            "Dettagli", "Indirizzo del destinatario selezionato", "Pagamento firmato",
            "Possibile fino all’esecuzione", "Non richiesta", "Percorso di restituzione predefinito",
            "Ora selezionata raggiunta", "Dipende dalla variante", "Facoltativa",
            "Rimborso al mittente", "Periodo di blocco terminato",
            "Nessun annullamento anticipato dopo il finanziamento", "Percorso di recupero separato",
            "Periodo di inattività terminato", "Con attività tempestiva", "Prevista",
            "Solo destinatari predefiniti",
        ),
        "nl" to listOf(
            "Beschermde tegoeden", "Controleer de regels voordat je tegoeden verplaatst.",
            "Alleen voorbeeld", "Er wordt niets aangemaakt, ondertekend of verzonden.",
            "Ontvangersvergrendeling", "Alleen het geselecteerde adres kan de betaling ontvangen.",
            "Geplande betaling", "De betaling kan pas na het geselecteerde tijdstip worden uitgevoerd.",
            "Spaarvergrendeling", "Tegoeden blijven tot het geselecteerde tijdstip vergrendeld.",
            "Inactiviteitsbeveiliging", "Na een periode van inactiviteit kunnen vooraf ingestelde ontvangers de tegoeden herstellen.",
            "Voorwaarde", "Trigger", "Annulering", "Beloning voor uitvoerder",
            "Details", "Geselecteerd ontvangeradres", "Ondertekende betaling",
            "Mogelijk tot uitvoering", "Niet vereist", "Vooraf ingesteld retourpad",
            "Geselecteerd tijdstip bereikt", "Afhankelijk van variant", "Optioneel",
            "Terugbetaling aan afzender", "Vergrendelperiode afgelopen",
            "Geen vroegtijdige annulering na financiering", "Afzonderlijk herstelpad",
            "Inactiviteitsperiode afgelopen", "Door tijdige activiteit", "Voorzien",
            "Alleen vooraf ingestelde ontvangers",
        ),
        "pl" to listOf(
            "Chronione środki", "Sprawdź reguły przed przeniesieniem środków.", "Tylko podgląd",
            "Nic nie zostanie utworzone, podpisane ani wysłane.", "Blokada odbiorcy",
            "Tylko wybrany adres może otrzymać płatność.", "Zaplanowana płatność",
            "Płatność można wykonać dopiero po wybranym czasie.", "Blokada oszczędności",
            "Środki pozostają zablokowane do wybranego czasu.", "Ochrona przy braku aktywności",
            "Po okresie braku aktywności zdefiniowani odbiorcy mogą odzyskać środki.", "Warunek",
            "Wyzwalacz", "Anulowanie", "Nagroda wykonawcy", "Szczegóły",
            "Wybrany adres odbiorcy", "Podpisana płatność", "Możliwe do momentu wykonania",
            "Niewymagana", "Zdefiniowana ścieżka zwrotu", "Nadszedł wybrany czas",
            "Zależy od wariantu", "Opcjonalna", "Zwrot do nadawcy",
            "Okres blokady zakończony", "Brak wcześniejszego anulowania po zasileniu",
            "Oddzielna ścieżka odzyskiwania", "Okres braku aktywności zakończony",
            "Przez aktywność w terminie", "Przewidziana", "Tylko zdefiniowani odbiorcy",
        ),
        "tr" to listOf(
            "Korumalı fonlar", "Fonları taşımadan önce kuralları inceleyin.", "Yalnızca önizleme",
            "Hiçbir şey oluşturulmaz, imzalanmaz veya gönderilmez.", "Alıcı kilidi",
            "Ödemeyi yalnızca seçilen adres alabilir.", "Planlı ödeme",
            "Ödeme yalnızca seçilen zamandan sonra gerçekleştirilebilir.", "Birikim kilidi",
            "Fonlar seçilen zamana kadar kilitli kalır.", "Hareketsizlik koruması",
            "Hareketsizlik süresinden sonra önceden tanımlı alıcılar fonları kurtarabilir.", "Koşul",
            "Tetikleyici", "İptal", "Yürütücü ödülü", "Ayrıntılar",
            "Seçilen alıcı adresi", "İmzalı ödeme", "Yürütmeye kadar mümkün",
            "Gerekli değil", "Önceden tanımlı dönüş yolu", "Seçilen zamana ulaşıldı",
            "Varyanta bağlı", "İsteğe bağlı", "Gönderene iade", "Kilit süresi sona erdi",
            "Fonlamadan sonra erken iptal yok", "Ayrı kurtarma yolu",
            "Hareketsizlik süresi sona erdi", "Zamanında etkinlikle", "Ayrıldı",
            "Yalnızca önceden tanımlı alıcılar",
        ),
        "el" to listOf(
            "Προστατευμένα κεφάλαια", "Ελέγξτε τους κανόνες πριν μετακινήσετε κεφάλαια.",
            "Μόνο προεπισκόπηση", "Δεν δημιουργείται, υπογράφεται ή αποστέλλεται τίποτα.",
            "Κλείδωμα παραλήπτη", "Μόνο η επιλεγμένη διεύθυνση μπορεί να λάβει την πληρωμή.",
            "Προγραμματισμένη πληρωμή", "Η πληρωμή μπορεί να εκτελεστεί μόνο μετά την επιλεγμένη ώρα.",
            "Κλείδωμα αποταμίευσης", "Τα κεφάλαια παραμένουν κλειδωμένα έως την επιλεγμένη ώρα.",
            "Προστασία αδράνειας", "Μετά από περίοδο αδράνειας, οι προκαθορισμένοι παραλήπτες μπορούν να ανακτήσουν τα κεφάλαια.",
            "Προϋπόθεση", "Ενεργοποίηση", "Ακύρωση", "Αμοιβή εκτελεστή", "Λεπτομέρειες",
            "Επιλεγμένη διεύθυνση παραλήπτη", "Υπογεγραμμένη πληρωμή",
            "Δυνατή έως την εκτέλεση", "Δεν απαιτείται", "Προκαθορισμένη διαδρομή επιστροφής",
            "Έφτασε η επιλεγμένη ώρα", "Εξαρτάται από την παραλλαγή", "Προαιρετική",
            "Επιστροφή στον αποστολέα", "Η περίοδος κλειδώματος έληξε",
            "Χωρίς πρόωρη ακύρωση μετά τη χρηματοδότηση", "Ξεχωριστή διαδρομή ανάκτησης",
            "Η περίοδος αδράνειας έληξε", "Με έγκαιρη δραστηριότητα", "Προβλέπεται",
            "Μόνο προκαθορισμένοι παραλήπτες",
        ),
        "cs" to listOf(
            "Chráněné prostředky", "Před přesunem prostředků zkontrolujte pravidla.", "Pouze náhled",
            "Nic se nevytvoří, nepodepíše ani neodešle.", "Uzamčení příjemce",
            "Platbu může přijmout pouze vybraná adresa.", "Naplánovaná platba",
            "Platbu lze provést až po zvoleném čase.", "Uzamčení úspor",
            "Prostředky zůstanou uzamčené do zvoleného času.", "Ochrana při neaktivitě",
            "Po období neaktivity mohou předem určení příjemci prostředky obnovit.", "Podmínka",
            "Spouštěč", "Zrušení", "Odměna vykonavatele", "Podrobnosti",
            "Vybraná adresa příjemce", "Podepsaná platba", "Možné do provedení",
            "Není potřeba", "Předem určená cesta vrácení", "Nastal zvolený čas",
            "Závisí na variantě", "Volitelné", "Vrácení odesílateli",
            "Doba uzamčení skončila", "Po financování nelze předčasně zrušit",
            "Samostatná cesta obnovení", "Doba neaktivity skončila", "Včasnou aktivitou",
            "Vyhrazeno", "Pouze předem určení příjemci",
        ),
        "sk" to listOf(
            "Chránené prostriedky", "Pred presunom prostriedkov skontrolujte pravidlá.", "Iba náhľad",
            "Nič sa nevytvorí, nepodpíše ani neodošle.", "Uzamknutie príjemcu",
            "Platbu môže prijať iba vybraná adresa.", "Naplánovaná platba",
            "Platbu možno vykonať až po zvolenom čase.", "Uzamknutie úspor",
            "Prostriedky zostanú uzamknuté do zvoleného času.", "Ochrana pri neaktivite",
            "Po období neaktivity môžu vopred určení príjemcovia prostriedky obnoviť.", "Podmienka",
            "Spúšťač", "Zrušenie", "Odmena vykonávateľa", "Podrobnosti",
            "Vybraná adresa príjemcu", "Podpísaná platba", "Možné do vykonania",
            "Nie je potrebná", "Vopred určená cesta vrátenia", "Nastal zvolený čas",
            "Závisí od variantu", "Voliteľné", "Vrátenie odosielateľovi",
            "Doba uzamknutia skončila", "Po financovaní nemožno predčasne zrušiť",
            "Samostatná cesta obnovenia", "Doba neaktivity skončila", "Včasnou aktivitou",
            "Vyhradené", "Iba vopred určení príjemcovia",
        ),
    )

    // Runs before the translations are built, so these checks fail first.
    init {
        // Pins the expected count of 33, which is how many entries the English list and each
        // language list are written with; a source added to or removed from ProtectedFundsText
        // fails here until this number and every list in this object change together.
        require(sources.size == 33) { "Protected Funds source count mismatch" }
        // distinct() compares by equals; a repeated source would become a single map key, with the
        // later pairing overwriting the earlier one in toMap and leaving one text unreachable.
        // This runs before the English size check so the message names the real cause.
        require(sources.distinct().size == sources.size) {
            "Protected Funds sources must be unique"
        }
        // Confirms the zip kept one English entry per source and that none is empty or
        // whitespace-only, since english() is the lookup a caller turns to when text() gives null.
        // With 33 sources and 33 English strings english.size is 33 and this passes; drop one
        // string and it becomes 32 and throws.
        require(english.size == sources.size && english.values.none(String::isBlank)) {
            "Protected Funds English fallback is incomplete"
        }
        // Counts languages, not entries, so adding or removing a language in values also means
        // changing 18 here. The entry count of each language is checked separately, one language
        // at a time, while translations is built.
        require(values.size == 18) { "Protected Funds language count mismatch" }
    }

    /**
     * mapValues runs eagerly during initialization, checking each language's length in the
     * insertion order of values before any lookup can happen; the first language with a wrong
     * count throws and its code appears in the message. The result keeps that same order, because
     * both mapOf with several pairs and mapValues preserve entry iteration order.
     */
    private val translations: Map<String, Map<String, String>> = values.mapValues { entry ->
        require(entry.value.size == sources.size) {
            "Protected Funds translation count mismatch for ${entry.key}"
        }
        // Builds one language's source-to-text map by position; since the length equals
        // sources.size and sources are unique, every source gets exactly one text. Example: for
        // "es", sources[0] maps to "Fondos protegidos" and sources[32] to "Solo destinatarios
        // predefinidos".
        sources.zip(entry.value).toMap()
    }

    /**
     * Two-step lookup: an unknown language code makes the ?. call return null without reaching the
     * inner map, and a known code with a string not in sources also returns null. No English
     * fallback is applied here; a caller wanting one must call english() itself. Example:
     * text("fr", sources[2]) returns "Aperçu uniquement", while text("en", sources[2]) returns
     * null because "en" is not a key.
     */
    fun text(languageCode: String, source: String): String? = translations[languageCode]?.get(source)

    /**
     * english[source] resolves to the private map property, not to this function, because it uses
     * indexing rather than a call. The result is null only for a string outside sources, since
     * init guarantees a non-blank entry for every source; for example english(sources[15]) returns
     * "Executor reward".
     */
    fun english(source: String): String? = english[source]

    /**
     * Recomputed on each access, but it only returns the key set of the already-built translations
     * map: 18 codes in the order values lists them, starting with "es". No English code is
     * included, since English is served only through english(). A caller mapping a device locale
     * must produce exactly one of these strings, such as "zh-TW", for text() to find anything.
     */
    val supportedLanguageCodes: Set<String>
        get() = translations.keys
}
