package com.alnemex.android.i18n

// Japanese translation pairs, mapping source text to translated text.
internal class AlneMexTextExtraTranslations_ja {

    /**
     * Builds one slice of the German-to-Japanese table as an immutable map. Every call builds a
     * new map from the literal pairs, so a caller that looks up text repeatedly gets a fresh
     * allocation each time unless it keeps the result. The returned map keeps the insertion order
     * of the pairs below, which matters only to code that iterates it. It has no effect on lookups
     * by key.
     */
    private fun chunk2(): Map<String, String> {
        return mapOf("Handshake senden" to "ハンドシェイクを送信する", "Handshake-Anfrage" to "握手リクエスト",
                "Haptisches Feedback" to "触覚フィードバック", "Heute" to "今日", "Historie" to "歴史",
                "Holen" to "クレーム", "Horizontal" to "水平", "Identitaet" to "アイデンティティ",
                "Identität" to "アイデンティティ", "Illegale Inhalte melden" to "違法なコンテンツを報告する",
                "Im Explorer oeffnen" to "エクスプローラーで開く", "Immer" to "いつも",
                "Importieren" to "インポート", "Impressum" to "法的通知", "In Chat teilen" to "チャットで共有する",
                "In Pulse uebernehmen" to "パルスで使用する", "In YouTube oeffnen" to "YouTube で開く",
                "Indexer" to "インデクサ", "Inhalt geloescht." to "コンテンツが削除されました。", "Kamera" to "カメラ",
                "Kamera freigeben" to "カメラを許可する", "Kamera und Medien" to "カメラとメディア", "Kamera-Berechtigung fehlt" to "カメラの許可がありません",
                "Kamera-Berechtigung fehlt." to "カメラの許可がありません。", "KAS senden" to "KAS を送信する",
                "Kasia kompatibel" to "カシア互換", "Kasia kompatibel erzwungen" to "Kasia互換強制",
                "Kaspa Netzwerk" to "カスパネットワーク", "Kaspa-Adresse" to "カスパの住所", "Kaspa-Adresse oder KNS" to "Kaspa アドレスまたは KNS",
                "Kaspa-Adresse oder KNS-Domain" to "Kaspa アドレスまたは KNS ドメイン", "Kaspa-Adresse, KNS-Domain oder QR-Code." to "Kaspa アドレス、KNS ドメイン、または QR コード。",
                "Kaspa-Zahlung" to "カスパ支払い", "Kaspium mit Adresse und Betrag oeffnen" to "住所と金額を入力して Kaspium を開きます",
                "AlneMex" to "Kビーム", "AlneMex Adresse" to "Kビームアドレス", "AlneMex Adresse QR" to "KビームアドレスQR",
                "AlneMex Auth fuer Websites und elektronische Dienste freigeben." to "Web サイトおよび電子サービスの AlneMex Auth を承認します。",
                "AlneMex bereitet den sicheren Gift-Claim vor." to "KBeamは安全なギフトクレームを準備しています。",
                "AlneMex entsperren" to "Kビームのロックを解除する", "AlneMex Gift Wallet" to "AlneMex ギフトウォレット",
                "AlneMex ist gesperrt" to "Kビームはロックされています",
                "AlneMex liest POS-Tags mit Kurzcode oder Link und oeffnet den Zahlungsvorgang automatisch." to "AlneMex はショートコードまたはリンクを含む POS タグを読み取り、支払いフローを自動的に開きます。",
                "AlneMex Login-Link" to "AlneMex ログインリンク", "AlneMex Loop-Senden" to "KBeamループ送信",
                "AlneMex modern" to "Kビームモダン", "AlneMex modern erzwungen" to "AlneMex 現代強制",
                "AlneMex Nachricht" to "Kビームメッセージ", "AlneMex POS" to "KビームPOS",
                "AlneMex POS Kaspium" to "AlneMex POS カスピウム", "AlneMex POS Zahlung" to "AlneMex POS決済",
                "AlneMex Public Key" to "KBeam公開鍵", "AlneMex Schluessel" to "Kビームキー",
                "AlneMex Seed Phrase" to "AlneMex シード フレーズ",
                "AlneMex sendet ausgewaehlte Texte zur Uebersetzung an AlneMex Cloud und xAI. Inhalte koennen dort zur Missbrauchspruefung kurzzeitig verarbeitet werden." to "AlneMex は、選択したテキストを AlneMex Cloud と xAI に送信して翻訳します。コンテンツは、不正行為チェックのためにそこで短期間処理される場合があります。",
                "AlneMex Transaktions-ID" to "AlneMex トランザクション ID",
                "AlneMex waehlt die beste Netzwerkroute automatisch" to "AlneMex は最適なネットワーク ルートを自動的に選択します",
                "ALNEMEX_RELAY_BASE_URL oder ALNEMEX_RELAY_ENDPOINTS_JSON fehlt lokal" to "ALNEMEX_RELAY_BASE_URL または ALNEMEX_RELAY_ENDPOINTS_JSON がローカルにありません",
                "Kein gueltiger POS-Link oder Rechnungscode." to "有効な POS リンクまたは請求書コードがありません。",
                "Kein Hintergrund" to "壁紙なし",
                "Kein Smart-Home-Schluessel fuer dieses Wallet" to "このウォレットにはスマートホームキーがありません",
                "Kein Wallet aktiv" to "アクティブなウォレットがありません",
                "Kein Ziel zum Oeffnen gefunden" to "開くターゲットが見つかりません。",
                "Keine aktive Wallet" to "アクティブなウォレットがありません",
                "Keine archivierten Chats" to "アーカイブされたチャットはありません", "Keine KNS-Domain" to "KNS ドメインがありません",
                "Keine lokalen Payloads zum Senden." to "送信するローカル ペイロードがありません。",
                "Keine offenen Anfragen." to "オープンリクエストはありません。",
                "Keine offenen Kontaktanfragen." to "オープンなコンタクトリクエストはありません。",
                "Keine Profile gefunden." to "プロファイルが見つかりませんでした。",
                "Keine Treffer" to "結果はありません", "Keine Treffer." to "結果はありません。",
                "Keine veroeffentlichten Profile gefunden." to "公開されたプロファイルが見つかりません。",
                "Klingelton, Vibration und Kontaktregeln" to "着信音、バイブレーション、連絡先ルール",
                "KNS gesendet" to "KNS が送信されました", "KNS Profilbild" to "KNS プロフィール写真",
                "KNS-Bestellung" to "KNS注文", "KNS-Bestellung fehlgeschlagen." to "KNS の注文が失敗しました。",
                "KNS-Bestellung laeuft..." to "KNS 注文は実行中です...", "KNS-Domain" to "KNSドメイン",
                "KNS-Domain bestellen" to "KNS ドメインを注文する", "KNS-Domain bestellen?" to "KNS ドメインを注文しますか?",
                "KNS-Domain oder Adresse" to "KNS ドメインまたはアドレス",
                "KNS-Domain transferieren?" to "KNS ドメインを移管しますか?", "KNS-Domain transferiert." to "KNSドメインを移管しました。",
                "KNS-Domain, Name oder Adresse" to "KNS ドメイン、名前、またはアドレス",
                "KNS-Profil speichern?" to "KNS プロファイルを保存しますか?", "KNS-Transfer fehlgeschlagen." to "KNS 転送に失敗しました。",
                "KNS-Transfer laeuft..." to "KNS 転送が実行中です...", "KNS-Verwaltung" to "KNS管理",
                "Kommentieren" to "コメント", "Kompatibilitaet" to "互換性", "Kontakt" to "お問い合わせ",
                "Kontakt auffrischen" to "連絡先を更新する", "Kontakt hinzufuegen" to "連絡先を追加",
                "Kontakt konnte nicht aufgefrischt werden." to "連絡先を更新できませんでした。",
                "Kontakt konnte nicht gespeichert werden." to "連絡先を保存できませんでした。",
                "Kontakt wird gespeichert..." to "連絡先を保存しています...",
                "Kontaktanfrage angenommen" to "連絡リクエストが受け付けられました",
                "Kontaktanfrage erhalten" to "連絡リクエストを受信しました",
                "Kontaktanfrage gesendet" to "連絡リクエストを送信しました",
                "Kontaktbuch" to "連絡帳", "Kontaktbuch wird geladen..." to "連絡帳を読み込んでいます...",
                "Kontakte" to "連絡先", "Kontakte suchen" to "連絡先の検索",
                "Kontakte, die auf deine Entscheidung warten" to "あなたの決定を待っている連絡先",
                "Kontaktregeln sind gesperrt, bis Uebersetzung global aktiviert und bestaetigt wurde." to "連絡先ルールは、翻訳が有効になってグローバルに確認されるまでロックされます。",
                "Kontostand" to "バランス", "Kontostand kopieren" to "コピーバランス",
                "Kontostand offen" to "残高保留中", "Kopieren" to "コピー",
                "Kopiert." to "コピーされました。", "Lade Posts..." to "投稿を読み込んでいます...",
                "Lade Pulse Post..." to "パルスポストを読み込んでいます...", "Laden" to "ロード",
                "Laedt..." to "読み込み中...", "Laeuft..." to "走っています...",
                "Last" to "ロード", "Leeren" to "クリア", "Lesebestaetigung" to "開封確認",
                "Lesebestaetigungen" to "開封確認", "Letzte Auszahlung" to "最後の支払い",
                "Letzter Restore" to "最後の復元", "Letztes Backup" to "最後のバックアップ",
                "Link konnte nicht geoeffnet werden" to "リンクを開けませんでした",
                "Link kopieren" to "リンクをコピー", "Text kopieren" to "テキストをコピー",
                "Loeschen" to "削除", "Loeschen fuer alle laeuft..." to "全員に削除中...",
                "Login" to "ログイン",
                "Login abgelaufen: Bitte auf der Webseite einen neuen QR-Code erzeugen." to
                        "ログイン期限が切れました: Web サイトで新しい QR コードを作成してください。",
                "Login bestaetigt" to "ログインが確認されました",
                "Login bestaetigt, Ruecksprung fehlgeschlagen" to
                        "ログインは確認されましたが、ウェブサイトに戻れませんでした",
                "Login nicht erlaubt: Dieses Wallet ist fuer diese Webseite nicht freigegeben." to
                        "ログインは許可されていません: このウォレットはこの Web サイトに対して承認されていません。",
                "Login nicht mehr gueltig: Bitte auf der Webseite einen neuen QR-Code erzeugen." to
                        "ログインは無効になりました。Web サイトで新しい QR コードを作成してください。",
                "Login nicht mehr offen: Bitte auf der Webseite einen neuen QR-Code erzeugen." to
                        "ログインは保留中です: Web サイトで新しい QR コードを作成してください。",
                "Login-Link" to "ログインリンク", "Login-Link laden" to "ログインリンクをロードする",
                "Login-Link nicht erkannt" to "ログインリンクが認識されない",
                "Login-Link passt nicht mehr: Bitte den frischen QR-Code der Webseite scannen." to
                        "ログイン リンクが一致しなくなりました。Web サイトから新しい QR コードをスキャンしてください。",
                "Login-Link unvollstaendig" to "ログインリンクが不完全",
                "Login-Schluessel" to "ログインキー",
                "Lokal als gelesen markieren, ohne alte Lesebestaetigungen zu senden." to
                        "古い開封確認を送信せずにローカルで既読としてマークします。",
                "lokale Payloads" to "ローカルペイロード", "Main" to "メイン",
                "Manuell" to "マニュアル",
                "Manuelle Uebersetzung findest du im Bubble-Menue. Automatische eingehende Uebersetzung laeuft nur im sichtbaren Chat, damit die Timeline leicht bleibt." to
                        "手動翻訳はバブル メニューで利用できます。受信した自動翻訳は表示されているチャット内でのみ実行されるため、タイムラインは軽いままです。",
                "Max adaptive Fee" to "最大適応料金", "Media" to "メディア",
                "Medien" to "メディア",
                "Medien und Dateien werden als echte Chat-Anhaenge gesendet." to
                        "メディアとファイルは実際のチャットの添付ファイルとして送信されます。",
                "Medium ist lokal nicht verfuegbar." to "メディアはローカルでは入手できません。",
                "Medium nicht mehr verfuegbar." to "メディアは利用できなくなりました。",
                "Medium nicht gefunden." to "メディア項目が見つかりません。", "Mehr" to "もっと見る",
                "Mein Kontaktbuch-Eintrag" to "私の連絡帳のエントリ", "Meine Adresse" to "私の住所",
                "Memo" to "メモ", "Mempool" to "メンプール", "message-beaming" to "メッセージビーム",
                "message-beaming-alpha" to "メッセージビームアルファ", "Mich auffindbar machen" to "私を見つけやすくしてください",
                "Mindestens 8 Zeichen, sonst bleiben Sichern und Wiederherstellen gesperrt." to "少なくとも 8 文字、それ以外の場合はバックアップと復元がロックされたままになります。",
                "Mit Kaspium zahlen" to "カスピウムで支払う", "Mit AlneMex teilen" to "KBeamと共有する",
                "Mit AlneMex zahlen" to "KBeamで支払う", "Mit Klingelton" to "着信音あり",
                "Mit Kontakten teilen" to "連絡先と共有する", "Mitglieder" to "メンバー",
                "Mitglieder verwalten" to "メンバーを管理する",
                "Moderne Zustell- und Lesebestaetigungen werden nicht gesendet." to
                        "最新の配信および開封確認は送信されません。",
                "Nach dem Senden wird die Rechnung beim POS-Service mit der TX-ID abgeschlossen." to
                        "送信後、POS サービスでトランザクション ID を使用して請求書が完成します。",
                "Nachricht" to "メッセージ",
                "Nachricht wartet auf Versand" to "送信を待っているメッセージ",
                "Nachricht wartet auf Versand." to "送信を待っているメッセージ。",
                "Nachricht wird verschluesselt ueber Kaspa verschickt." to
                        "メッセージは暗号化され、Kaspa 経由で送信されます。",
                "Nachricht wurde nicht versendet." to "メッセージは送信されませんでした。",
                "Nachrichten" to "メッセージ",
                "Nachrichten werden vorbereitet" to "メッセージを準備しています",
                "Name" to "名前", "Name im Kontaktbuch" to "連絡帳の名前",
                "Name oder Anzeigename" to "名前または表示名",
                "Name oder KNS-Domain suchen" to "名前または KNS ドメインを検索します",
                "Name, Gruppenbild und Teilnehmer waehlen." to "名前、グループ画像、参加者を選択します。")
    }

}
