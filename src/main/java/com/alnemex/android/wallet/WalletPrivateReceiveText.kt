/*
 * Holds the German user-facing strings for the private receive screen as constants, plus one list
 * that gathers them.
 */
package com.alnemex.android.wallet

internal object WalletPrivateReceiveText {
    const val Title = "Privat empfangen"
    const val AutomaticTitle = "Neue Adresse je Anfrage"
    const val AutomaticBody = "Bei jeder Anfrage eine neue Empfangsadresse verwenden."
    const val EmptyTitle = "Noch keine private Empfangsadresse"
    const val NewAddress = "Neue Adresse"
    const val CreateAddress = "Adresse erstellen"
    const val PaymentOnly = "Nur für Zahlungen. Deine Kontaktadresse bleibt unverändert."
    const val CreationFailed = "Adresse konnte nicht erstellt werden."
    const val ReceiveAddress = "Empfangsadresse"
    const val Preparing = "Wird vorbereitet..."
    const val AddressCopied = "Adresse kopiert"
    const val Retry = "Erneut versuchen"

    /**
     * Gathers all twelve constants into one list; CreateAddress comes before NewAddress here,
     * which is the reverse of their declaration order, so any code that relies on positions must
     * follow this list.
     */
    val localizedSources = listOf(
        Title,
        AutomaticTitle,
        AutomaticBody,
        EmptyTitle,
        CreateAddress,
        NewAddress,
        PaymentOnly,
        CreationFailed,
        ReceiveAddress,
        Preparing,
        AddressCopied,
        Retry
    )
}
