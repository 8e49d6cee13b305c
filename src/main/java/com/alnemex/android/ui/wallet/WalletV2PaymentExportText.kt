/*
 * German labels for the payment export screen, kept as compile-time constants. They cover period
 * choice, privacy levels, output format, ownership proofs, the preview and share steps, the
 * disclosed field categories and error messages. localizedSources gathers all of them into one
 * list.
 */
package com.alnemex.android.ui.wallet

/** German, user-readable payment export vocabulary. */
object WalletV2PaymentExportText {
    const val Title = "Zahlungsexport"
    const val Subtitle = "Erstelle einen privaten Nachweis aus lokalen Zahlungsdaten. Du entscheidest, was offengelegt wird."
    const val Period = "Zeitraum"
    const val CurrentYear = "Aktuelles Jahr"
    const val PreviousYear = "Vorheriges Jahr"
    const val CustomPeriod = "Benutzerdefiniert"
    /**
     * The inclusive and exclusive wording matches the half-open range that resolve builds: the
     * start millisecond belongs to the period, the end millisecond does not.
     */
    const val PeriodStartIncluded = "Start (eingeschlossen)"
    const val PeriodEndExcluded = "Ende (ausgeschlossen)"
    /**
     * This message describes two bounds that resolve enforces on every period: the end must come
     * strictly after the start and must not be later than now.
     */
    const val InvalidPeriod = "Wähle ein Ende nach dem Start und nicht später als heute."

    const val Privacy = "Datenschutz"
    const val Summary = "Zusammenfassung"
    const val TransactionProof = "Transaktionsnachweis"
    const val EvidencePackage = "Beweispaket"

    const val Format = "Format"
    /**
     * The format labels are the plain format names, written the same as in English.
     */
    const val FormatCsv = "CSV"
    const val FormatJson = "JSON"

    const val OwnershipProofs = "Besitznachweise"
    const val NoAddressSelected = "Keine Adresse ausgewählt"
    /**
     * The count 16 is part of the text itself, not inserted at runtime, so a change to that number
     * must also be made in this string.
     */
    const val OwnershipLimit = "Das Maximum von 16 Adressen ist erreicht."

    const val CreatePreview = "Vorschau erstellen"
    const val PreparingPreview = "Vorschau wird erstellt..."
    const val DisclosurePreview = "Offenlegungsvorschau"
    const val Share = "Export teilen"
    const val Materializing = "Dateien werden vorbereitet..."
    const val ChangeSelection = "Auswahl ändern"

    const val PaymentEvents = "Zahlungsereignisse"
    const val TransactionRows = "Transaktionszeilen"
    const val Attachments = "Anhänge"
    const val FileSize = "Dateigröße"
    const val DisclosedFields = "Offengelegte Felder"
    const val AggregateTotals = "Zahlungssummen"
    const val FiatValues = "Fiatwerte"
    const val TransactionIdentifiers = "Transaktionskennungen"
    const val ExactTimestamps = "Exakte Zeitstempel"
    const val Classifications = "Klassifizierungen"
    const val NetworkFees = "Zahlungsnetzwerkgebühren"
    const val LocalPaymentMetadata = "Lokale Zahlungsmetadaten"
    const val PaymentAddresses = "Zahlungsadressen"
    const val PriceEvidence = "Preisnachweise"
    const val AcquisitionEvidence = "Anschaffungsnachweise"

    const val Retry = "Erneut versuchen"
    const val Close = "Schließen"
    const val PreviewFailed = "Die Vorschau konnte nicht erstellt werden. Versuche es erneut."
    const val ShareFailed = "Das Freigabepaket konnte nicht erstellt werden. Versuche es erneut."
    const val CleanupFailed = "Temporäre Dateien konnten nicht entfernt werden. Versuche es erneut."
    const val Unavailable = "Der Zahlungsexport ist nicht verfügbar."

    /**
     * Holds all 46 constants above, in declaration order. A new constant appears in this list only
     * if it is added here as well. Unlike the constants, this list is built at runtime when the
     * object is first used.
     */
    val localizedSources: List<String> = listOf(
        Title, Subtitle, Period, CurrentYear, PreviousYear, CustomPeriod,
        PeriodStartIncluded, PeriodEndExcluded, InvalidPeriod,
        Privacy, Summary, TransactionProof, EvidencePackage,
        Format, FormatCsv, FormatJson, OwnershipProofs,
        NoAddressSelected, OwnershipLimit, CreatePreview, PreparingPreview,
        DisclosurePreview, Share, Materializing, ChangeSelection,
        PaymentEvents, TransactionRows, Attachments, FileSize, DisclosedFields,
        AggregateTotals, FiatValues, TransactionIdentifiers, ExactTimestamps,
        Classifications, NetworkFees, LocalPaymentMetadata, PaymentAddresses,
        PriceEvidence, AcquisitionEvidence, Retry, Close, PreviewFailed, ShareFailed,
        CleanupFailed, Unavailable,
    )
}
