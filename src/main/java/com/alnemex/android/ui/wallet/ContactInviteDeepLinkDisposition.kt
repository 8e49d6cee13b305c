/*
 * The three states a contact invite deep link can be in.
 */
package com.alnemex.android.ui.wallet

enum class ContactInviteDeepLinkDisposition {
    Pending,
    AlreadyConsumed,
    AlreadyDismissed,
}
