/*
 * Contact request actions offered in the UI, visible only within this module.
 */
package com.alnemex.android.ui.wallet

internal enum class ContactRequestUiAction {
    Accept,
    Reject,
    Retract
}
