/*
 * Holds a fixed list of four protected-funds templates, each built from one row of German text by
 * a private factory that expands the row into a template with five labelled details. Callers
 * either read the whole list or look up one template by kind. The list is built once, on first
 * access to the object.
 */
package com.alnemex.android.wallet

object ProtectedFundsCatalog {
    /**
     * Callers see the templates in this order, and template() returns the first match, so a
     * duplicated kind would hide any later rows with that kind.
     */
    val templates: List<ProtectedFundsTemplate> = listOf(
        make(ProtectedFundsTemplateKind.RecipientLock, "Empfängerbindung", "Nur die festgelegte Adresse kann die Zahlung erhalten.", "Signierte Zahlung", "Bis zur Ausführung möglich", "Nicht erforderlich", "Vordefinierter Rückweg"),
        make(ProtectedFundsTemplateKind.ScheduledPayment, "Zeitgesteuerte Zahlung", "Die Zahlung kann erst nach dem festgelegten Zeitpunkt ausgeführt werden.", "Festgelegter Zeitpunkt erreicht", "Je nach Variante", "Optional", "Rückzahlung an den Absender"),
        make(ProtectedFundsTemplateKind.SavingsLock, "Sparsperre", "Guthaben bleibt bis zum gewählten Zeitpunkt gesperrt.", "Sperrfrist abgelaufen", "Nach Finanzierung nicht vorzeitig", "Nicht erforderlich", "Eigener Recovery-Pfad"),
        make(ProtectedFundsTemplateKind.InactivityProtection, "Inaktivitätsschutz", "Vordefinierte Empfänger können nach ausbleibender Aktivität wiederherstellen.", "Inaktivitätsfrist abgelaufen", "Durch rechtzeitige Aktivität", "Vorgesehen", "Nur vordefinierte Empfänger"),
    )

    fun template(kind: ProtectedFundsTemplateKind): ProtectedFundsTemplate {
        // Throws IllegalStateException when no row has the requested kind, so each kind passed in
        // must have an entry above.
        return checkNotNull(templates.firstOrNull { it.kind == kind })
    }

    private fun make(
        kind: ProtectedFundsTemplateKind,
        title: String,
        summary: String,
        trigger: String,
        cancellation: String,
        reward: String,
        recovery: String,
    ): ProtectedFundsTemplate {
        // The summary is reused as the Condition detail, and the details always follow the
        // Condition, Trigger, Cancellation, ExecutorReward, Recovery order.
        return ProtectedFundsTemplate(
            kind = kind,
            titleSource = title,
            summarySource = summary,
            details = listOf(
                ProtectedFundsDetail(ProtectedFundsDetailKind.Condition, summary),
                ProtectedFundsDetail(ProtectedFundsDetailKind.Trigger, trigger),
                ProtectedFundsDetail(ProtectedFundsDetailKind.Cancellation, cancellation),
                ProtectedFundsDetail(ProtectedFundsDetailKind.ExecutorReward, reward),
                ProtectedFundsDetail(ProtectedFundsDetailKind.Recovery, recovery),
            ),
        )
    }
}
