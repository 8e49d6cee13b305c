/*
 * Carries one address-only entry request: its id and an optional prefilled address or domain.
 */
package com.alnemex.android.ui.wallet

data class ContactAddressOnlyEntryRequest(
    val requestId: Long,
    val initialAddressOrDomain: String? = null,
)
