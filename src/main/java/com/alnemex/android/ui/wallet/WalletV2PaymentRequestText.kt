/*
 * German UI strings for the payment request and receipt screens, kept as constants, plus a list
 * that gathers every one of them.
 */
package com.alnemex.android.ui.wallet

/**
 * The const val members are inlined into their callers, while localizedSources is built once, when
 * the object is first accessed.
 */
object WalletV2PaymentRequestText {
	const val RequestPayment = "Zahlung anfordern"
	const val AmountKas = "Betrag in KAS"
	const val OptionalNote = "Notiz optional"
	const val Lifetime = "Laufzeit"
	/**
	 * These three texts match the labelSource values in WalletV2PaymentRequestLifetime, so a
	 * change to one needs the same change to the other.
	 */
	const val OneHour = "1 Stunde"
	const val TwentyFourHours = "24 Stunden"
	const val SevenDays = "7 Tage"
	const val Cancel = "Abbrechen"
	const val SendRequest = "Anfrage senden"
	const val ShowQr = "QR anzeigen"
	const val InvalidAmount = "Betrag ist ungültig oder zu groß. Verwende höchstens 8 Nachkommastellen."
	const val InvalidMemo = "Die Notiz ist zu lang."
	const val CreationFailed = "Zahlungsanfrage konnte nicht erstellt werden."
	const val SendFailed = "Zahlungsanfrage konnte nicht gesendet werden."
	const val QrTitle = "Zahlungsanfrage-QR"
	const val RecipientAddress = "Empfängeradresse"
	const val Expires = "Läuft ab"
	const val Copy = "Kopieren"
	const val Share = "Teilen"
	const val LinkCopied = "Anfrage-Link kopiert"
	const val RequestSent = "Zahlungsanfrage gesendet"
	const val RequestReceived = "Zahlungsanfrage empfangen"
	const val ReceiptSent = "Zahlungsbeleg gesendet"
	const val ReceiptReceived = "Zahlungsbeleg empfangen"
	const val OpenAmount = "Betrag frei"
	const val Note = "Notiz"
	const val TransactionId = "Transaktions-ID"
	const val UnverifiedNoPayment =
		"Identität nicht verifiziert. Bezahlen ist in dieser Version noch nicht verfügbar."
	const val ReceiptUnverified =
		"Beleg und On-Chain-Status sind nicht verifiziert."
	const val Expired = "Abgelaufen"
	const val InvalidRequest = "Ungültige Zahlungsanfrage"
	const val InvalidReceipt = "Ungültiger Zahlungsbeleg"

	/**
	 * Lists all 32 constants in the order they are declared; a new constant appears in this list
	 * only if it is also added here by hand.
	 */
	val localizedSources: List<String> = listOf(
		RequestPayment, AmountKas, OptionalNote, Lifetime, OneHour, TwentyFourHours,
		SevenDays, Cancel, SendRequest, ShowQr, InvalidAmount, InvalidMemo,
		CreationFailed, SendFailed, QrTitle, RecipientAddress, Expires, Copy,
		Share, LinkCopied, RequestSent, RequestReceived, ReceiptSent,
		ReceiptReceived, OpenAmount, Note, TransactionId, UnverifiedNoPayment,
		ReceiptUnverified, Expired, InvalidRequest, InvalidReceipt,
	)
}
