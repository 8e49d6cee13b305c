package com.alnemex.android.i18n

/**
 * Holds per-language string tables, keyed by language tag. An entry is found only when the tag
 * matches exactly, since lookups are case-sensitive: "pt-BR" hits, but "pt-br" or "pt_BR" misses.
 */
object AlneMexTextExtraTranslations {

    /**
     * Built on first access with the default synchronized lazy, so the per-language objects are
     * not touched until then. Concurrent first reads still build the map only once.
     */
    private val translations: Map<String, Map<String, String>> by lazy {
        // Portuguese and Chinese are keyed with a region ("pt-PT", "zh-CN"), while the other
        // languages use a bare code such as "es". If a key were listed twice, mapOf would keep the
        // later value.
        mapOf(
            "es" to AlneMexTextExtraTranslations_es.map,
            "fr" to AlneMexTextExtraTranslations_fr.map,
            "pt-PT" to AlneMexTextExtraTranslations_pt_PT.map,
            "pt-BR" to AlneMexTextExtraTranslations_pt_BR.map,
            "zh-CN" to AlneMexTextExtraTranslations_zh_CN.map,
            "zh-TW" to AlneMexTextExtraTranslations_zh_TW.map,
            "ja" to AlneMexTextExtraTranslations_ja.map,
            "ko" to AlneMexTextExtraTranslations_ko.map,
            "ru" to AlneMexTextExtraTranslations_ru.map,
            "ar" to AlneMexTextExtraTranslations_ar.map,
            "hi" to AlneMexTextExtraTranslations_hi.map,
            "it" to AlneMexTextExtraTranslations_it.map,
            "nl" to AlneMexTextExtraTranslations_nl.map,
            "pl" to AlneMexTextExtraTranslations_pl.map,
            "tr" to AlneMexTextExtraTranslations_tr.map,
            "el" to AlneMexTextExtraTranslations_el.map,
            "cs" to AlneMexTextExtraTranslations_cs.map,
            "sk" to AlneMexTextExtraTranslations_sk.map
        )
    }

    // Leave/rejoin group strings per language, keyed by their German source text.
    private val groupRejoinTranslations: Map<String, Map<String, String>> by lazy {
        // Every language here carries the same five German keys, spelled exactly as in the source
        // text, including the ASCII "oe" in "Moechtest". A key that differs by one character gives
        // no match. "cs" and "sk" appear in translations but not here, so a lookup for them gets
        // null. The pt-PT and pt-BR maps are separate literals with equal text, so editing one
        // leaves the other unchanged.
        mapOf(
            "es" to mapOf("Gruppe verlassen" to "Salir del grupo", "Moechtest du diese Gruppe wirklich verlassen?" to "¿De verdad quieres salir de este grupo?", "Wiedereintreten" to "Volver a entrar", "Wiedereingetreten" to "Has vuelto a entrar", "Wiedereintritt fehlgeschlagen." to "No se pudo volver a entrar."),
            "fr" to mapOf("Gruppe verlassen" to "Quitter le groupe", "Moechtest du diese Gruppe wirklich verlassen?" to "Voulez-vous vraiment quitter ce groupe ?", "Wiedereintreten" to "Rejoindre à nouveau", "Wiedereingetreten" to "Vous avez rejoint à nouveau", "Wiedereintritt fehlgeschlagen." to "Impossible de rejoindre à nouveau."),
            "pt-PT" to mapOf("Gruppe verlassen" to "Sair do grupo", "Moechtest du diese Gruppe wirklich verlassen?" to "Quer mesmo sair deste grupo?", "Wiedereintreten" to "Voltar a entrar", "Wiedereingetreten" to "Entrou novamente", "Wiedereintritt fehlgeschlagen." to "Nao foi possivel voltar a entrar."),
            "pt-BR" to mapOf("Gruppe verlassen" to "Sair do grupo", "Moechtest du diese Gruppe wirklich verlassen?" to "Quer mesmo sair deste grupo?", "Wiedereintreten" to "Voltar a entrar", "Wiedereingetreten" to "Entrou novamente", "Wiedereintritt fehlgeschlagen." to "Nao foi possivel voltar a entrar."),
            "zh-CN" to mapOf("Gruppe verlassen" to "离开群组", "Moechtest du diese Gruppe wirklich verlassen?" to "你确定要离开这个群组吗？", "Wiedereintreten" to "重新加入", "Wiedereingetreten" to "已重新加入", "Wiedereintritt fehlgeschlagen." to "重新加入失败。"),
            "zh-TW" to mapOf("Gruppe verlassen" to "離開群組", "Moechtest du diese Gruppe wirklich verlassen?" to "你確定要離開這個群組嗎？", "Wiedereintreten" to "重新加入", "Wiedereingetreten" to "已重新加入", "Wiedereintritt fehlgeschlagen." to "重新加入失敗。"),
            "ja" to mapOf("Gruppe verlassen" to "グループを退出", "Moechtest du diese Gruppe wirklich verlassen?" to "本当にこのグループを退出しますか？", "Wiedereintreten" to "再参加", "Wiedereingetreten" to "再参加しました", "Wiedereintritt fehlgeschlagen." to "再参加に失敗しました。"),
            "ko" to mapOf("Gruppe verlassen" to "그룹 나가기", "Moechtest du diese Gruppe wirklich verlassen?" to "정말 이 그룹을 나가시겠어요?", "Wiedereintreten" to "다시 참여", "Wiedereingetreten" to "다시 참여했습니다", "Wiedereintritt fehlgeschlagen." to "다시 참여하지 못했습니다."),
            "ru" to mapOf("Gruppe verlassen" to "Покинуть группу", "Moechtest du diese Gruppe wirklich verlassen?" to "Вы действительно хотите покинуть эту группу?", "Wiedereintreten" to "Войти снова", "Wiedereingetreten" to "Вы снова вошли", "Wiedereintritt fehlgeschlagen." to "Не удалось войти снова."),
            "ar" to mapOf("Gruppe verlassen" to "مغادرة المجموعة", "Moechtest du diese Gruppe wirklich verlassen?" to "هل تريد حقًا مغادرة هذه المجموعة؟", "Wiedereintreten" to "إعادة الانضمام", "Wiedereingetreten" to "تمت إعادة الانضمام", "Wiedereintritt fehlgeschlagen." to "فشلت إعادة الانضمام."),
            "hi" to mapOf("Gruppe verlassen" to "समूह छोड़ें", "Moechtest du diese Gruppe wirklich verlassen?" to "क्या आप सच में यह समूह छोड़ना चाहते हैं?", "Wiedereintreten" to "फिर से जुड़ें", "Wiedereingetreten" to "फिर से जुड़ गए", "Wiedereintritt fehlgeschlagen." to "फिर से जुड़ना विफल रहा।"),
            "it" to mapOf("Gruppe verlassen" to "Lascia il gruppo", "Moechtest du diese Gruppe wirklich verlassen?" to "Vuoi davvero lasciare questo gruppo?", "Wiedereintreten" to "Rientra", "Wiedereingetreten" to "Sei rientrato", "Wiedereintritt fehlgeschlagen." to "Rientro non riuscito."),
            "nl" to mapOf("Gruppe verlassen" to "Groep verlaten", "Moechtest du diese Gruppe wirklich verlassen?" to "Wil je deze groep echt verlaten?", "Wiedereintreten" to "Opnieuw deelnemen", "Wiedereingetreten" to "Opnieuw deelgenomen", "Wiedereintritt fehlgeschlagen." to "Opnieuw deelnemen mislukt."),
            "pl" to mapOf("Gruppe verlassen" to "Opuść grupę", "Moechtest du diese Gruppe wirklich verlassen?" to "Czy na pewno chcesz opuścić tę grupę?", "Wiedereintreten" to "Dołącz ponownie", "Wiedereingetreten" to "Dołączono ponownie", "Wiedereintritt fehlgeschlagen." to "Ponowne dołączenie nie powiodło się."),
            "tr" to mapOf("Gruppe verlassen" to "Gruptan ayrıl", "Moechtest du diese Gruppe wirklich verlassen?" to "Bu gruptan gerçekten ayrılmak istiyor musun?", "Wiedereintreten" to "Yeniden katıl", "Wiedereingetreten" to "Yeniden katıldın", "Wiedereintritt fehlgeschlagen." to "Yeniden katılma başarısız."),
            "el" to mapOf("Gruppe verlassen" to "Αποχώρηση από την ομάδα", "Moechtest du diese Gruppe wirklich verlassen?" to "Θέλεις σίγουρα να αποχωρήσεις από αυτήν την ομάδα;", "Wiedereintreten" to "Επανένταξη", "Wiedereingetreten" to "Έγινε επανένταξη", "Wiedereintritt fehlgeschlagen." to "Η επανένταξη απέτυχε.")
        )
    }
}
