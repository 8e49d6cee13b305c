/*
 * Defines the seven write actions on a contact request, from accepting one to publishing a
 * profile.
 */
package com.alnemex.android.ui.wallet

enum class ContactRequestWriteAction {
    Accept,
    Reject,
    Retract,
    SendOrResend,
    Refresh,
    Handshake,
    PublishProfile,
}
