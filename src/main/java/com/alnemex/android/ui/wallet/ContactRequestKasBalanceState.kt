/*
 * Outcomes of a balance check; CheckUnavailable covers every failure.
 */
package com.alnemex.android.ui.wallet

enum class ContactRequestKasBalanceState {
    Funded,
    Insufficient,
    CheckUnavailable
}
