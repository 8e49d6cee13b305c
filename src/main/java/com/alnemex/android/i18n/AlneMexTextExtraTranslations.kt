package com.alnemex.android.i18n

object AlneMexTextExtraTranslations {

    /**
     * Translations of German group event strings, keyed by language code and then by the
     * German source text.
     */
    private val groupEventTranslations: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "%s hat die Gruppe erstellt." to "%s creó el grupo.",
            "%s ist der Gruppe beigetreten." to "%s se unió al grupo.",
            "%s hat die Gruppe verlassen." to "%s salió del grupo.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s rechazó la invitación al grupo.",
            "%s hat %s zur Gruppe eingeladen." to "%s invitó a %s al grupo.",
            "%s hat %s aus der Gruppe entfernt." to "%s eliminó a %s del grupo.",
            "%s hat eine Gruppeneinladung erstellt." to "%s creó una invitación al grupo.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Se actualizaron los miembros del grupo."
        ),
        "fr" to mapOf(
            "%s hat die Gruppe erstellt." to "%s a créé le groupe.",
            "%s ist der Gruppe beigetreten." to "%s a rejoint le groupe.",
            "%s hat die Gruppe verlassen." to "%s a quitté le groupe.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s a refusé l’invitation au groupe.",
            "%s hat %s zur Gruppe eingeladen." to "%s a invité %s dans le groupe.",
            "%s hat %s aus der Gruppe entfernt." to "%s a retiré %s du groupe.",
            "%s hat eine Gruppeneinladung erstellt." to "%s a créé une invitation au groupe.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Les membres du groupe ont été mis à jour."
        ),
        "pt-PT" to mapOf(
            "%s hat die Gruppe erstellt." to "%s criou o grupo.",
            "%s ist der Gruppe beigetreten." to "%s entrou no grupo.",
            "%s hat die Gruppe verlassen." to "%s saiu do grupo.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s recusou o convite para o grupo.",
            "%s hat %s zur Gruppe eingeladen." to "%s convidou %s para o grupo.",
            "%s hat %s aus der Gruppe entfernt." to "%s removeu %s do grupo.",
            "%s hat eine Gruppeneinladung erstellt." to "%s criou um convite para o grupo.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Os membros do grupo foram atualizados."
        ),
        "pt-BR" to mapOf(
            "%s hat die Gruppe erstellt." to "%s criou o grupo.",
            "%s ist der Gruppe beigetreten." to "%s entrou no grupo.",
            "%s hat die Gruppe verlassen." to "%s saiu do grupo.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s recusou o convite para o grupo.",
            "%s hat %s zur Gruppe eingeladen." to "%s convidou %s para o grupo.",
            "%s hat %s aus der Gruppe entfernt." to "%s removeu %s do grupo.",
            "%s hat eine Gruppeneinladung erstellt." to "%s criou um convite para o grupo.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Os membros do grupo foram atualizados."
        ),
        "zh-CN" to mapOf(
            "%s hat die Gruppe erstellt." to "%s 创建了群组。",
            "%s ist der Gruppe beigetreten." to "%s 加入了群组。",
            "%s hat die Gruppe verlassen." to "%s 离开了群组。",
            "%s hat die Gruppeneinladung abgelehnt." to "%s 拒绝了群组邀请。",
            "%s hat %s zur Gruppe eingeladen." to "%s 邀请 %s 加入群组。",
            "%s hat %s aus der Gruppe entfernt." to "%s 将 %s 移出了群组。",
            "%s hat eine Gruppeneinladung erstellt." to "%s 创建了群组邀请。",
            "Die Gruppenmitglieder wurden aktualisiert." to "群组成员已更新。"
        ),
        "zh-TW" to mapOf(
            "%s hat die Gruppe erstellt." to "%s 建立了群組。",
            "%s ist der Gruppe beigetreten." to "%s 加入了群組。",
            "%s hat die Gruppe verlassen." to "%s 離開了群組。",
            "%s hat die Gruppeneinladung abgelehnt." to "%s 拒絕了群組邀請。",
            "%s hat %s zur Gruppe eingeladen." to "%s 邀請 %s 加入群組。",
            "%s hat %s aus der Gruppe entfernt." to "%s 將 %s 移出了群組。",
            "%s hat eine Gruppeneinladung erstellt." to "%s 建立了群組邀請。",
            "Die Gruppenmitglieder wurden aktualisiert." to "群組成員已更新。"
        ),
        "ja" to mapOf(
            "%s hat die Gruppe erstellt." to "%s がグループを作成しました。",
            "%s ist der Gruppe beigetreten." to "%s がグループに参加しました。",
            "%s hat die Gruppe verlassen." to "%s がグループを退出しました。",
            "%s hat die Gruppeneinladung abgelehnt." to "%s がグループへの招待を辞退しました。",
            "%s hat %s zur Gruppe eingeladen." to "%s が %s をグループに招待しました。",
            "%s hat %s aus der Gruppe entfernt." to "%s が %s をグループから削除しました。",
            "%s hat eine Gruppeneinladung erstellt." to "%s がグループへの招待を作成しました。",
            "Die Gruppenmitglieder wurden aktualisiert." to "グループメンバーが更新されました。"
        ),
        "ko" to mapOf(
            "%s hat die Gruppe erstellt." to "%s님이 그룹을 만들었습니다.",
            "%s ist der Gruppe beigetreten." to "%s님이 그룹에 참여했습니다.",
            "%s hat die Gruppe verlassen." to "%s님이 그룹을 나갔습니다.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s님이 그룹 초대를 거절했습니다.",
            "%s hat %s zur Gruppe eingeladen." to "%s님이 %s님을 그룹에 초대했습니다.",
            "%s hat %s aus der Gruppe entfernt." to "%s님이 %s님을 그룹에서 내보냈습니다.",
            "%s hat eine Gruppeneinladung erstellt." to "%s님이 그룹 초대를 만들었습니다.",
            "Die Gruppenmitglieder wurden aktualisiert." to "그룹 멤버가 업데이트되었습니다."
        ),
        "ru" to mapOf(
            "%s hat die Gruppe erstellt." to "%s создал(а) группу.",
            "%s ist der Gruppe beigetreten." to "%s вступил(а) в группу.",
            "%s hat die Gruppe verlassen." to "%s покинул(а) группу.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s отклонил(а) приглашение в группу.",
            "%s hat %s zur Gruppe eingeladen." to "%s пригласил(а) %s в группу.",
            "%s hat %s aus der Gruppe entfernt." to "%s удалил(а) %s из группы.",
            "%s hat eine Gruppeneinladung erstellt." to "%s создал(а) приглашение в группу.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Состав группы обновлён."
        ),
        "ar" to mapOf(
            "%s hat die Gruppe erstellt." to "أنشأ %s المجموعة.",
            "%s ist der Gruppe beigetreten." to "انضم %s إلى المجموعة.",
            "%s hat die Gruppe verlassen." to "غادر %s المجموعة.",
            "%s hat die Gruppeneinladung abgelehnt." to "رفض %s دعوة المجموعة.",
            "%s hat %s zur Gruppe eingeladen." to "دعا %s المستخدم %s إلى المجموعة.",
            "%s hat %s aus der Gruppe entfernt." to "أزال %s المستخدم %s من المجموعة.",
            "%s hat eine Gruppeneinladung erstellt." to "أنشأ %s دعوة للمجموعة.",
            "Die Gruppenmitglieder wurden aktualisiert." to "تم تحديث أعضاء المجموعة."
        ),
        "hi" to mapOf(
            "%s hat die Gruppe erstellt." to "%s ने समूह बनाया।",
            "%s ist der Gruppe beigetreten." to "%s समूह में शामिल हुआ।",
            "%s hat die Gruppe verlassen." to "%s ने समूह छोड़ दिया।",
            "%s hat die Gruppeneinladung abgelehnt." to "%s ने समूह आमंत्रण अस्वीकार किया।",
            "%s hat %s zur Gruppe eingeladen." to "%s ने %s को समूह में आमंत्रित किया।",
            "%s hat %s aus der Gruppe entfernt." to "%s ने %s को समूह से हटा दिया।",
            "%s hat eine Gruppeneinladung erstellt." to "%s ने समूह आमंत्रण बनाया।",
            "Die Gruppenmitglieder wurden aktualisiert." to "समूह के सदस्य अपडेट किए गए।"
        ),
        "it" to mapOf(
            "%s hat die Gruppe erstellt." to "%s ha creato il gruppo.",
            "%s ist der Gruppe beigetreten." to "%s è entrato nel gruppo.",
            "%s hat die Gruppe verlassen." to "%s ha lasciato il gruppo.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s ha rifiutato l’invito al gruppo.",
            "%s hat %s zur Gruppe eingeladen." to "%s ha invitato %s nel gruppo.",
            "%s hat %s aus der Gruppe entfernt." to "%s ha rimosso %s dal gruppo.",
            "%s hat eine Gruppeneinladung erstellt." to "%s ha creato un invito al gruppo.",
            "Die Gruppenmitglieder wurden aktualisiert." to "I membri del gruppo sono stati aggiornati."
        ),
        "nl" to mapOf(
            "%s hat die Gruppe erstellt." to "%s heeft de groep gemaakt.",
            "%s ist der Gruppe beigetreten." to "%s is lid geworden van de groep.",
            "%s hat die Gruppe verlassen." to "%s heeft de groep verlaten.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s heeft de groepsuitnodiging geweigerd.",
            "%s hat %s zur Gruppe eingeladen." to "%s heeft %s voor de groep uitgenodigd.",
            "%s hat %s aus der Gruppe entfernt." to "%s heeft %s uit de groep verwijderd.",
            "%s hat eine Gruppeneinladung erstellt." to "%s heeft een groepsuitnodiging gemaakt.",
            "Die Gruppenmitglieder wurden aktualisiert." to "De groepsleden zijn bijgewerkt."
        ),
        "pl" to mapOf(
            "%s hat die Gruppe erstellt." to "%s utworzył(a) grupę.",
            "%s ist der Gruppe beigetreten." to "%s dołączył(a) do grupy.",
            "%s hat die Gruppe verlassen." to "%s opuścił(a) grupę.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s odrzucił(a) zaproszenie do grupy.",
            "%s hat %s zur Gruppe eingeladen." to "%s zaprosił(a) %s do grupy.",
            "%s hat %s aus der Gruppe entfernt." to "%s usunął/usunęła %s z grupy.",
            "%s hat eine Gruppeneinladung erstellt." to "%s utworzył(a) zaproszenie do grupy.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Lista członków grupy została zaktualizowana."
        ),
        "tr" to mapOf(
            "%s hat die Gruppe erstellt." to "%s grubu oluşturdu.",
            "%s ist der Gruppe beigetreten." to "%s gruba katıldı.",
            "%s hat die Gruppe verlassen." to "%s gruptan ayrıldı.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s grup davetini reddetti.",
            "%s hat %s zur Gruppe eingeladen." to "%s, %s kişisini gruba davet etti.",
            "%s hat %s aus der Gruppe entfernt." to "%s, %s kişisini gruptan çıkardı.",
            "%s hat eine Gruppeneinladung erstellt." to "%s bir grup daveti oluşturdu.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Grup üyeleri güncellendi."
        ),
        "el" to mapOf(
            "%s hat die Gruppe erstellt." to "Ο χρήστης %s δημιούργησε την ομάδα.",
            "%s ist der Gruppe beigetreten." to "Ο χρήστης %s μπήκε στην ομάδα.",
            "%s hat die Gruppe verlassen." to "Ο χρήστης %s αποχώρησε από την ομάδα.",
            "%s hat die Gruppeneinladung abgelehnt." to "Ο χρήστης %s απέρριψε την πρόσκληση της ομάδας.",
            "%s hat %s zur Gruppe eingeladen." to "Ο χρήστης %s προσκάλεσε τον χρήστη %s στην ομάδα.",
            "%s hat %s aus der Gruppe entfernt." to "Ο χρήστης %s αφαίρεσε τον χρήστη %s από την ομάδα.",
            "%s hat eine Gruppeneinladung erstellt." to "Ο χρήστης %s δημιούργησε πρόσκληση ομάδας.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Τα μέλη της ομάδας ενημερώθηκαν."
        ),
        "cs" to mapOf(
            "%s hat die Gruppe erstellt." to "%s vytvořil(a) skupinu.",
            "%s ist der Gruppe beigetreten." to "%s se připojil(a) ke skupině.",
            "%s hat die Gruppe verlassen." to "%s opustil(a) skupinu.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s odmítl(a) pozvánku do skupiny.",
            "%s hat %s zur Gruppe eingeladen." to "%s pozval(a) uživatele %s do skupiny.",
            "%s hat %s aus der Gruppe entfernt." to "%s odebral(a) uživatele %s ze skupiny.",
            "%s hat eine Gruppeneinladung erstellt." to "%s vytvořil(a) pozvánku do skupiny.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Členové skupiny byli aktualizováni."
        ),
        "sk" to mapOf(
            "%s hat die Gruppe erstellt." to "%s vytvoril(a) skupinu.",
            "%s ist der Gruppe beigetreten." to "%s sa pripojil(a) ku skupine.",
            "%s hat die Gruppe verlassen." to "%s opustil(a) skupinu.",
            "%s hat die Gruppeneinladung abgelehnt." to "%s odmietol/odmietla pozvánku do skupiny.",
            "%s hat %s zur Gruppe eingeladen." to "%s pozval(a) používateľa %s do skupiny.",
            "%s hat %s aus der Gruppe entfernt." to "%s odstránil(a) používateľa %s zo skupiny.",
            "%s hat eine Gruppeneinladung erstellt." to "%s vytvoril(a) pozvánku do skupiny.",
            "Die Gruppenmitglieder wurden aktualisiert." to "Členovia skupiny boli aktualizovaní."
        )
    )

}
