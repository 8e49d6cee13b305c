package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity

/**
 * Bundled callback surface for the contact request UI. Keeps the composable
 * signature small: request actions, chat navigation, payment launch,
 * contact refresh and [runOnChainAction] transitions.
 */
class ContactRequestUiCallbacks(
    val accept: (ContactRequestEntity) -> Unit,
    val reject: (ContactRequestEntity) -> Unit,
    val retract: (ContactRequestEntity) -> Unit,
    val delete: (ContactRequestEntity) -> Unit,
    val openChat: (ContactRequestEntity) -> Unit,
    val sendToContact: (ContactEntity) -> Unit,
    val refreshContact: (ContactEntity) -> Unit,
    val runOnChainAction: (callback: (Boolean) -> Unit, block: suspend () -> Unit) -> Unit,
    val isEnabled: Boolean = true,
)
