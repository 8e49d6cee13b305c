/*
 * Pairs each contact profile hub route with a stable stateId string.
 */
package com.alnemex.android.ui.wallet

enum class ContactProfileHubRoute(val stateId: String) {
    Decision("situation"),
    ExistingAlneMex("existing_alnemex"),
    NewToAlneMex("not_on_alnemex"),
    AddressOnly("address_or_kns"),
}
