/*
 * Holds the user-facing texts for deleting every backup in the chosen backup destination. The
 * German wording serves as the key, and the values are English plus a set of other languages. Each
 * German text is stored once in a private constant, and every dictionary is built from those same
 * constants, so the maps cannot drift apart through a typo in a key. Callers pass the exact German
 * string: english() reads the English map directly, while text() first picks a language map by
 * code and then the string inside it. The internal helpers expose the reference key set and the
 * language codes, so a check can confirm that each language covers every English key.
 */
package com.alnemex.android.i18n

/**
 * Language-scoped dictionaries for backup-deletion copy. Keys are the German
 * source texts; lookups return null when no translation exists.
 */
object AlneMexBackupDeletionTranslations {

    /**
     * These German texts are both lookup keys and compile-time constants. Editing the wording here
     * updates the key in every map at once, but any caller still passing the old German literal
     * will then get null from english() and text().
     */
    private const val deleteAll = "Alle Backups löschen"
    /**
     * Differs from deleteAll only by the trailing question mark, so it is a separate key with
     * separate translations. A caller has to pass the exact punctuation, including the question
     * mark, to get the dialog title rather than the button text.
     */
    private const val deleteAllQuestion = "Alle Backups löschen?"
    /**
     * The whole paragraph is one key, matched character for character. A changed space, comma or
     * line break in a caller's copy of this text misses every map and yields null.
     */
    private const val deleteAllBody =
        "Alle AlneMex-Backups im aktuell gewählten Backup-Ziel werden gelöscht. Wallets, Chats, Medien und Einstellungen auf diesem Gerät bleiben erhalten. Die Einstellung für automatische Backups bleibt unverändert. Ist sie aktiviert, kann AlneMex später ein neues Backup erstellen."
    /**
     * A separate key from deleteAll even though the meaning overlaps. In English, for example,
     * this gives "Delete all" while deleteAll gives "Delete all backups".
     */
    private const val confirmDeleteAll = "Alle löschen"
    /**
     * Ends in three ASCII dots rather than a single ellipsis character. The translated values keep
     * the same three dots.
     */
    private const val deleting = "Backups werden gelöscht..."
    /**
     * Has no placeholders, so the looked-up text can be shown as is, without formatting.
     */
    private const val noneFound =
        "Keine AlneMex-Backups im aktuellen Backup-Ziel gefunden."
    /**
     * Carries exactly one %d, and every translation keeps exactly one. Formatting the English
     * value with String.format(text, 4) gives "4 backups were deleted."; the Russian value puts
     * the number last: "Удалено резервных копий: 4."
     */
    private const val deletedCount = "%d Backups wurden gelöscht."
    /**
     * Carries two %d placeholders filled by position: the first is the deleted count, the second
     * the count that remains or could not be verified. Every translation keeps that order, for
     * example Spanish "Se eliminaron %d … Quedan %d". With arguments 3 and 2, the English value
     * formats to "3 backups were deleted. 2 remain or could not be verified." Both arguments are
     * integers, so swapping them compiles and silently swaps the meaning.
     */
    private const val partial =
        "%d Backups wurden gelöscht. %d verbleiben oder konnten nicht verifiziert werden."
    /**
     * Has no placeholders. The text reports that deletion success was not confirmed, which is a
     * different outcome from noneFound or partial, so callers choose between these keys by result
     * rather than by count.
     */
    private const val incomplete =
        "Backup-Ziel konnte nicht vollständig gelesen und verifiziert werden. Es wurde kein Lösch-Erfolg bestätigt."

    /**
     * Kept apart from translations, so text("en", …) returns null and English must be read through
     * english(). Its key set is the reference used by getSourceKeys and hasCompleteTranslation.
     * Because mapOf keeps the last pair for a repeated key, two constants with identical text
     * would merge into one entry without any error.
     */
    private val english = mapOf(
        deleteAll to "Delete all backups",
        deleteAllQuestion to "Delete all backups?",
        deleteAllBody to "All AlneMex backups in the currently selected backup destination will be deleted. Wallets, chats, media and settings on this device will remain. The automatic backup setting will not change. If it is enabled, AlneMex may create a new backup later.",
        confirmDeleteAll to "Delete all",
        deleting to "Deleting backups...",
        noneFound to "No AlneMex backups were found in the current backup destination.",
        deletedCount to "%d backups were deleted.",
        partial to "%d backups were deleted. %d remain or could not be verified.",
        incomplete to "The backup destination could not be read and verified completely. No deletion success was confirmed.",
    )

    /**
     * The outer key is a language code, matched exactly and case-sensitively. "pt-BR" and "pt-PT"
     * are separate entries, while "pt", "pt_BR", "zh" or "ZH-CN" find nothing. There is no "de"
     * entry, because the German text is the key itself, and no "en" entry, because English lives
     * in its own map. Each inner map is built from the same nine constants as english. A language
     * that lacks one only shows up as a null from text() or a false from hasCompleteTranslation.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            deleteAll to "Eliminar todas las copias de seguridad",
            deleteAllQuestion to "¿Eliminar todas las copias de seguridad?",
            deleteAllBody to "Se eliminarán todas las copias de seguridad de AlneMex del destino de copia seleccionado. Las carteras, los chats, los archivos multimedia y los ajustes de este dispositivo se conservarán. La configuración de las copias automáticas no cambiará. Si está activada, AlneMex podrá crear una nueva copia más adelante.",
            confirmDeleteAll to "Eliminar todo",
            deleting to "Eliminando copias de seguridad...",
            noneFound to "No se encontraron copias de seguridad de AlneMex en el destino actual.",
            deletedCount to "Se eliminaron %d copias de seguridad.",
            partial to "Se eliminaron %d copias de seguridad. Quedan %d o no se pudieron verificar.",
            incomplete to "No se pudo leer y verificar por completo el destino de copia. No se confirmó que la eliminación se completara.",
        ),
        "fr" to mapOf(
            deleteAll to "Supprimer toutes les sauvegardes",
            deleteAllQuestion to "Supprimer toutes les sauvegardes ?",
            deleteAllBody to "Toutes les sauvegardes AlneMex de l\u2019emplacement actuellement sélectionné seront supprimées. Les portefeuilles, discussions, médias et réglages de cet appareil seront conservés. Le réglage des sauvegardes automatiques ne changera pas. S\u2019il est activé, AlneMex pourra créer une nouvelle sauvegarde ultérieurement.",
            confirmDeleteAll to "Tout supprimer",
            deleting to "Suppression des sauvegardes...",
            noneFound to "Aucune sauvegarde AlneMex trouvée dans l\u2019emplacement actuel.",
            deletedCount to "%d sauvegardes ont été supprimées.",
            partial to "%d sauvegardes ont été supprimées. %d restent présentes ou n\u2019ont pas pu être vérifiées.",
            incomplete to "L\u2019emplacement de sauvegarde n\u2019a pas pu être entièrement lu et vérifié. Aucune suppression réussie n\u2019a été confirmée.",
        ),
        "pt-PT" to mapOf(
            deleteAll to "Eliminar todas as cópias de segurança",
            deleteAllQuestion to "Eliminar todas as cópias de segurança?",
            deleteAllBody to "Todas as cópias de segurança do AlneMex no destino atualmente selecionado serão eliminadas. As carteiras, conversas, multimédia e definições deste dispositivo serão mantidas. A definição das cópias automáticas não será alterada. Se estiver ativa, o AlneMex poderá criar uma nova cópia mais tarde.",
            confirmDeleteAll to "Eliminar tudo",
            deleting to "A eliminar cópias de segurança...",
            noneFound to "Não foram encontradas cópias de segurança do AlneMex no destino atual.",
            deletedCount to "Foram eliminadas %d cópias de segurança.",
            partial to "Foram eliminadas %d cópias de segurança. Restam %d ou não foi possível verificá-las.",
            incomplete to "Não foi possível ler e verificar completamente o destino da cópia. Não foi confirmado qualquer êxito na eliminação.",
        ),
        "pt-BR" to mapOf(
            deleteAll to "Excluir todos os backups",
            deleteAllQuestion to "Excluir todos os backups?",
            deleteAllBody to "Todos os backups do AlneMex no destino selecionado serão excluídos. As carteiras, conversas, mídias e configurações deste dispositivo serão mantidas. A configuração dos backups automáticos não será alterada. Se estiver ativada, o AlneMex poderá criar um novo backup depois.",
            confirmDeleteAll to "Excluir tudo",
            deleting to "Excluindo backups...",
            noneFound to "Nenhum backup do AlneMex foi encontrado no destino atual.",
            deletedCount to "%d backups foram excluídos.",
            partial to "%d backups foram excluídos. %d permanecem ou não puderam ser verificados.",
            incomplete to "Não foi possível ler e verificar completamente o destino do backup. Nenhuma exclusão bem-sucedida foi confirmada.",
        ),
        "zh-CN" to mapOf(
            deleteAll to "删除所有备份",
            deleteAllQuestion to "删除所有备份？",
            deleteAllBody to "将删除当前所选备份位置中的所有 AlneMex 备份。此设备上的钱包、聊天、媒体和设置会保留。自动备份设置不会更改。如果已启用，AlneMex 之后可能会创建新的备份。",
            confirmDeleteAll to "全部删除",
            deleting to "正在删除备份...",
            noneFound to "当前备份位置中未找到 AlneMex 备份。",
            deletedCount to "已删除 %d 个备份。",
            partial to "已删除 %d 个备份。仍有 %d 个备份存在或无法验证。",
            incomplete to "无法完整读取并验证备份位置，因此未确认删除成功。",
        ),
        "zh-TW" to mapOf(
            deleteAll to "刪除所有備份",
            deleteAllQuestion to "刪除所有備份？",
            deleteAllBody to "將刪除目前所選備份位置中的所有 AlneMex 備份。此裝置上的錢包、聊天、媒體和設定會保留。自動備份設定不會變更。如果已啟用，AlneMex 之後可能會建立新的備份。",
            confirmDeleteAll to "全部刪除",
            deleting to "正在刪除備份...",
            noneFound to "目前備份位置中找不到 AlneMex 備份。",
            deletedCount to "已刪除 %d 個備份。",
            partial to "已刪除 %d 個備份。仍有 %d 個備份存在或無法驗證。",
            incomplete to "無法完整讀取並驗證備份位置，因此未確認刪除成功。",
        ),
        "ja" to mapOf(
            deleteAll to "すべてのバックアップを削除",
            deleteAllQuestion to "すべてのバックアップを削除しますか？",
            deleteAllBody to "現在選択されている保存先にあるすべての AlneMex バックアップを削除します。この端末のウォレット、チャット、メディア、設定は保持されます。自動バックアップの設定は変更されません。有効な場合、AlneMex は後から新しいバックアップを作成することがあります。",
            confirmDeleteAll to "すべて削除",
            deleting to "バックアップを削除しています...",
            noneFound to "現在の保存先に AlneMex バックアップはありません。",
            deletedCount to "%d 件のバックアップを削除しました。",
            partial to "%d 件のバックアップを削除しました。%d 件が残っているか、検証できませんでした。",
            incomplete to "バックアップ先を完全に読み取って検証できなかったため、削除の成功は確認されていません。",
        ),
        "ko" to mapOf(
            deleteAll to "모든 백업 삭제",
            deleteAllQuestion to "모든 백업을 삭제할까요?",
            deleteAllBody to "현재 선택한 백업 위치의 모든 AlneMex 백업이 삭제됩니다. 이 기기의 지갑, 채팅, 미디어 및 설정은 유지됩니다. 자동 백업 설정은 변경되지 않습니다. 활성화되어 있다면 KBeam이 나중에 새 백업을 만들 수 있습니다.",
            confirmDeleteAll to "모두 삭제",
            deleting to "백업 삭제 중...",
            noneFound to "현재 백업 위치에 AlneMex 백업이 없습니다.",
            deletedCount to "백업 %d개를 삭제했습니다.",
            partial to "백업 %d개를 삭제했습니다. %d개가 남아 있거나 확인되지 않았습니다.",
            incomplete to "백업 위치를 완전히 읽고 확인할 수 없어 삭제 성공이 확인되지 않았습니다.",
        ),
        "ru" to mapOf(
            deleteAll to "Удалить все резервные копии",
            deleteAllQuestion to "Удалить все резервные копии?",
            deleteAllBody to "Все резервные копии AlneMex в выбранном хранилище будут удалены. Кошельки, чаты, медиафайлы и настройки на этом устройстве сохранятся. Настройка автоматического резервного копирования не изменится. Если она включена, AlneMex позже сможет создать новую копию.",
            confirmDeleteAll to "Удалить все",
            deleting to "Удаление резервных копий...",
            noneFound to "В текущем хранилище резервные копии AlneMex не найдены.",
            deletedCount to "Удалено резервных копий: %d.",
            partial to "Удалено резервных копий: %d. Осталось или не удалось проверить: %d.",
            incomplete to "Не удалось полностью прочитать и проверить хранилище резервных копий. Успешное удаление не подтверждено.",
        ),
        "ar" to mapOf(
            deleteAll to "حذف جميع النسخ الاحتياطية",
            deleteAllQuestion to "هل تريد حذف جميع النسخ الاحتياطية؟",
            deleteAllBody to "سيتم حذف جميع نسخ AlneMex الاحتياطية في وجهة النسخ المحددة حاليًا. ستبقى المحافظ والمحادثات والوسائط والإعدادات على هذا الجهاز. لن يتغير إعداد النسخ الاحتياطي التلقائي. وإذا كان مفعّلًا، فقد ينشئ AlneMex نسخة جديدة لاحقًا.",
            confirmDeleteAll to "حذف الكل",
            deleting to "جارٍ حذف النسخ الاحتياطية...",
            noneFound to "لم يتم العثور على نسخ AlneMex احتياطية في الوجهة الحالية.",
            deletedCount to "تم حذف %d من النسخ الاحتياطية.",
            partial to "تم حذف %d من النسخ الاحتياطية. بقي %d منها أو تعذر التحقق منها.",
            incomplete to "تعذرت قراءة وجهة النسخ الاحتياطي والتحقق منها بالكامل. لم يتم تأكيد نجاح الحذف.",
        ),
        "hi" to mapOf(
            deleteAll to "सभी बैकअप हटाएँ",
            deleteAllQuestion to "सभी बैकअप हटाएँ?",
            deleteAllBody to "वर्तमान में चुने गए बैकअप स्थान के सभी AlneMex बैकअप हटा दिए जाएँगे। इस डिवाइस के वॉलेट, चैट, मीडिया और सेटिंग बनी रहेंगी। स्वचालित बैकअप की सेटिंग नहीं बदलेगी। अगर वह चालू है, तो AlneMex बाद में नया बैकअप बना सकता है।",
            confirmDeleteAll to "सभी हटाएँ",
            deleting to "बैकअप हटाए जा रहे हैं...",
            noneFound to "वर्तमान बैकअप स्थान में कोई AlneMex बैकअप नहीं मिला।",
            deletedCount to "%d बैकअप हटा दिए गए।",
            partial to "%d बैकअप हटा दिए गए। %d बाकी हैं या सत्यापित नहीं किए जा सके।",
            incomplete to "बैकअप स्थान को पूरी तरह पढ़कर सत्यापित नहीं किया जा सका। सफलतापूर्वक हटाए जाने की पुष्टि नहीं हुई।",
        ),
        "it" to mapOf(
            deleteAll to "Elimina tutti i backup",
            deleteAllQuestion to "Eliminare tutti i backup?",
            deleteAllBody to "Tutti i backup AlneMex nella destinazione selezionata verranno eliminati. Wallet, chat, contenuti multimediali e impostazioni su questo dispositivo resteranno invariati. L’impostazione dei backup automatici non cambierà. Se è attiva, AlneMex potrà creare un nuovo backup in seguito.",
            confirmDeleteAll to "Elimina tutto",
            deleting to "Eliminazione dei backup...",
            noneFound to "Nessun backup AlneMex trovato nella destinazione attuale.",
            deletedCount to "Sono stati eliminati %d backup.",
            partial to "Sono stati eliminati %d backup. %d restano presenti o non sono stati verificati.",
            incomplete to "Non è stato possibile leggere e verificare completamente la destinazione del backup. L’eliminazione non è stata confermata.",
        ),
        "nl" to mapOf(
            deleteAll to "Alle back-ups verwijderen",
            deleteAllQuestion to "Alle back-ups verwijderen?",
            deleteAllBody to "Alle AlneMex-back-ups in de momenteel gekozen back-uplocatie worden verwijderd. Wallets, chats, media en instellingen op dit apparaat blijven behouden. De instelling voor automatische back-ups blijft ongewijzigd. Als deze is ingeschakeld, kan AlneMex later een nieuwe back-up maken.",
            confirmDeleteAll to "Alles verwijderen",
            deleting to "Back-ups worden verwijderd...",
            noneFound to "Geen AlneMex-back-ups gevonden in de huidige back-uplocatie.",
            deletedCount to "%d back-ups zijn verwijderd.",
            partial to "%d back-ups zijn verwijderd. %d blijven over of konden niet worden gecontroleerd.",
            incomplete to "De back-uplocatie kon niet volledig worden gelezen en gecontroleerd. Een geslaagde verwijdering is niet bevestigd.",
        ),
        "pl" to mapOf(
            deleteAll to "Usuń wszystkie kopie zapasowe",
            deleteAllQuestion to "Usunąć wszystkie kopie zapasowe?",
            deleteAllBody to "Wszystkie kopie zapasowe AlneMex w obecnie wybranym miejscu zostaną usunięte. Portfele, czaty, multimedia i ustawienia na tym urządzeniu pozostaną bez zmian. Ustawienie automatycznych kopii zapasowych nie zmieni się. Jeśli jest włączone, AlneMex może później utworzyć nową kopię.",
            confirmDeleteAll to "Usuń wszystko",
            deleting to "Usuwanie kopii zapasowych...",
            noneFound to "W bieżącym miejscu nie znaleziono kopii zapasowych AlneMex.",
            deletedCount to "Usunięto %d kopii zapasowych.",
            partial to "Usunięto %d kopii zapasowych. %d pozostało lub nie można było ich zweryfikować.",
            incomplete to "Nie udało się w pełni odczytać i zweryfikować miejsca kopii zapasowych. Nie potwierdzono pomyślnego usunięcia.",
        ),
        "tr" to mapOf(
            deleteAll to "Tüm yedekleri sil",
            deleteAllQuestion to "Tüm yedekler silinsin mi?",
            deleteAllBody to "Seçili yedekleme konumundaki tüm AlneMex yedekleri silinecek. Bu cihazdaki cüzdanlar, sohbetler, medya ve ayarlar korunacak. Otomatik yedekleme ayarı değişmeyecek. Etkinse AlneMex daha sonra yeni bir yedek oluşturabilir.",
            confirmDeleteAll to "Tümünü sil",
            deleting to "Yedekler siliniyor...",
            noneFound to "Geçerli yedekleme konumunda AlneMex yedeği bulunamadı.",
            deletedCount to "%d yedek silindi.",
            partial to "%d yedek silindi. %d yedek kaldı veya doğrulanamadı.",
            incomplete to "Yedekleme konumu tamamen okunup doğrulanamadı. Silme işleminin başarılı olduğu onaylanmadı.",
        ),
        "el" to mapOf(
            deleteAll to "Διαγραφή όλων των αντιγράφων ασφαλείας",
            deleteAllQuestion to "Να διαγραφούν όλα τα αντίγραφα ασφαλείας;",
            deleteAllBody to "Θα διαγραφούν όλα τα αντίγραφα ασφαλείας AlneMex στον επιλεγμένο προορισμό. Τα πορτοφόλια, οι συνομιλίες, τα πολυμέσα και οι ρυθμίσεις αυτής της συσκευής θα διατηρηθούν. Η ρύθμιση αυτόματων αντιγράφων δεν θα αλλάξει. Αν είναι ενεργή, το AlneMex μπορεί να δημιουργήσει νέο αντίγραφο αργότερα.",
            confirmDeleteAll to "Διαγραφή όλων",
            deleting to "Διαγραφή αντιγράφων ασφαλείας...",
            noneFound to "Δεν βρέθηκαν αντίγραφα ασφαλείας AlneMex στον τρέχοντα προορισμό.",
            deletedCount to "Διαγράφηκαν %d αντίγραφα ασφαλείας.",
            partial to "Διαγράφηκαν %d αντίγραφα ασφαλείας. %d παραμένουν ή δεν ήταν δυνατό να επαληθευτούν.",
            incomplete to "Δεν ήταν δυνατή η πλήρης ανάγνωση και επαλήθευση του προορισμού. Δεν επιβεβαιώθηκε επιτυχής διαγραφή.",
        ),
        "cs" to mapOf(
            deleteAll to "Smazat všechny zálohy",
            deleteAllQuestion to "Smazat všechny zálohy?",
            deleteAllBody to "Všechny zálohy AlneMex v aktuálně vybraném umístění budou smazány. Peněženky, chaty, média a nastavení v tomto zařízení zůstanou zachovány. Nastavení automatického zálohování se nezmění. Pokud je zapnuté, může AlneMex později vytvořit novou zálohu.",
            confirmDeleteAll to "Smazat vše",
            deleting to "Mazání záloh...",
            noneFound to "V aktuálním umístění nebyly nalezeny žádné zálohy AlneMex.",
            deletedCount to "Bylo smazáno %d záloh.",
            partial to "Bylo smazáno %d záloh. %d zůstává nebo je nebylo možné ověřit.",
            incomplete to "Umístění záloh nebylo možné úplně přečíst a ověřit. Úspěšné smazání nebylo potvrzeno.",
        ),
        "sk" to mapOf(
            deleteAll to "Odstrániť všetky zálohy",
            deleteAllQuestion to "Odstrániť všetky zálohy?",
            deleteAllBody to "Všetky zálohy AlneMex v aktuálne vybranom umiestnení budú odstránené. Peňaženky, chaty, médiá a nastavenia v tomto zariadení zostanú zachované. Nastavenie automatického zálohovania sa nezmení. Ak je zapnuté, AlneMex môže neskôr vytvoriť novú zálohu.",
            confirmDeleteAll to "Odstrániť všetko",
            deleting to "Odstraňovanie záloh...",
            noneFound to "V aktuálnom umiestnení sa nenašli žiadne zálohy AlneMex.",
            deletedCount to "Bolo odstránených %d záloh.",
            partial to "Bolo odstránených %d záloh. %d zostáva alebo ich nebolo možné overiť.",
            incomplete to "Umiestnenie záloh nebolo možné úplne prečítať a overiť. Úspešné odstránenie nebolo potvrdené.",
        ),
    )

    /**
     * A single map lookup that returns null for any string that is not one of the German constants
     * verbatim. This includes an already formatted text such as "3 Backups wurden gelöscht."
     * instead of the "%d" template, so the lookup must happen before formatting.
     */
    fun english(source: String): String? = english[source]

    /**
     * A two-step lookup. An unknown language code stops at the first safe call and returns null
     * without looking at source. A known code with an unknown source also returns null, so the
     * caller cannot tell which step failed. Any fallback, such as english(source) or the German
     * source itself, is left to the caller's handling of null.
     */
    fun text(languageCode: String, source: String): String? =
        translations[languageCode]?.get(source)

    /**
     * Returns the English map's keys as a read-only set, which is the reference for completeness.
     * Because mapOf with several pairs preserves insertion order, iteration follows the order in
     * which the entries are written above.
     */
    internal fun getSourceKeys(): Set<String> = english.keys
    /**
     * Lists only the codes in translations, in declaration order. It therefore never includes
     * English or German, whose texts are reached through english() and the keys themselves.
     */
    internal fun getTranslatedLanguageCodes(): Set<String> = translations.keys
    /**
     * True only when the language's key set equals the English one, meaning no key is missing and
     * none is extra. For an unknown code the left side is null, which never equals a set, so the
     * result is false. Only keys are compared: an empty value, or a partial translation with just
     * one %d, still counts as complete.
     */
    internal fun hasCompleteTranslation(languageCode: String): Boolean =
        translations[languageCode]?.keys == getSourceKeys()
}
