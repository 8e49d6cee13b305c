package com.alnemex.android.ui.wallet

/**
 * Signals that a contact request was refused because of the carried KAS balance [state].
 */
class ContactRequestKasBalanceBlockedException(
    val state: ContactRequestKasBalanceState,
) : IllegalStateException()
