package com.alnemex.android.ui.wallet

internal enum class ContactInviteDeepLinkDisposition {
    Pending,
    AlreadyConsumed,
    AlreadyDismissed,
}
