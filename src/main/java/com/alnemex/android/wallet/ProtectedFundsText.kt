/*
 * Holds the German display strings for the protected-funds preview as compile-time constants, plus
 * one list that gathers all of them in declaration order.
 */
package com.alnemex.android.wallet

object ProtectedFundsText {
    /**
     * Header texts and the notice that the preview creates, signs and sends nothing, so no funds
     * are touched.
     */
    const val Title = "Geschützte Guthaben"
    const val Subtitle = "Regeln vorab prüfen, ohne Guthaben zu bewegen."
    const val PreviewOnly = "Nur Vorschau"
    const val PreviewNotice = "Es wird nichts erstellt, signiert oder gesendet."
    /**
     * Each of the four template kinds gets a title and a one-sentence summary, in the same order
     * as the ProtectedFundsTemplateKind entries.
     */
    const val RecipientTitle = "Empfängerbindung"
    const val RecipientSummary =
        "Nur die festgelegte Adresse kann die Zahlung erhalten."
    const val ScheduledTitle = "Zeitgesteuerte Zahlung"
    const val ScheduledSummary =
        "Die Zahlung kann erst nach dem festgelegten Zeitpunkt ausgeführt werden."
    const val SavingsTitle = "Sparsperre"
    const val SavingsSummary = "Guthaben bleibt bis zum gewählten Zeitpunkt gesperrt."
    const val InactivityTitle = "Inaktivitätsschutz"
    const val InactivitySummary =
        "Vordefinierte Empfänger können nach ausbleibender Aktivität wiederherstellen."
    /**
     * Generic labels (condition, trigger, cancellation, executor reward, details) come first,
     * followed by the short value texts from SelectedRecipient onward.
     */
    const val Condition = "Bedingung"
    const val Trigger = "Auslöser"
    const val Cancellation = "Abbruch"
    const val ExecutorReward = "Executor-Belohnung"
    const val Details = "Details"
    const val SelectedRecipient = "Ausgewählte Empfängeradresse"
    const val SignedPayment = "Signierte Zahlung"
    const val PossibleUntilExecution = "Bis zur Ausführung möglich"
    const val NotRequired = "Nicht erforderlich"
    const val PredefinedReturnPath = "Vordefinierter Rückweg"
    const val SelectedTimeReached = "Festgelegter Zeitpunkt erreicht"
    const val DependsOnVariant = "Je nach Variante"
    const val Optional = "Optional"
    const val RefundToSender = "Rückzahlung an den Absender"
    const val LockPeriodEnded = "Sperrfrist abgelaufen"
    const val NoEarlyCancellation = "Nach Finanzierung nicht vorzeitig"
    const val SeparateRecoveryPath = "Eigener Recovery-Pfad"
    const val InactivityPeriodEnded = "Inaktivitätsfrist abgelaufen"
    const val TimelyActivity = "Durch rechtzeitige Aktivität"
    const val Reserved = "Vorgesehen"
    const val PredefinedRecipientsOnly = "Nur vordefinierte Empfänger"

    /**
     * A plain val built when the object is first accessed, listing all 33 constants in declaration
     * order. A newly added constant is missing here unless it is also added by hand. Reordering
     * the declarations above does not reorder this list.
     */
    val localizedSources = listOf(
        Title,
        Subtitle,
        PreviewOnly,
        PreviewNotice,
        RecipientTitle,
        RecipientSummary,
        ScheduledTitle,
        ScheduledSummary,
        SavingsTitle,
        SavingsSummary,
        InactivityTitle,
        InactivitySummary,
        Condition,
        Trigger,
        Cancellation,
        ExecutorReward,
        Details,
        SelectedRecipient,
        SignedPayment,
        PossibleUntilExecution,
        NotRequired,
        PredefinedReturnPath,
        SelectedTimeReached,
        DependsOnVariant,
        Optional,
        RefundToSender,
        LockPeriodEnded,
        NoEarlyCancellation,
        SeparateRecoveryPath,
        InactivityPeriodEnded,
        TimelyActivity,
        Reserved,
        PredefinedRecipientsOnly,
    )
}
