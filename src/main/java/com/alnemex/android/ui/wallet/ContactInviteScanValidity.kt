package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.ContactInviteV2

/**
 * A scanned invite can start a contact flow only when it names its invite, owner address and owner
 * identity key and has not expired at [nowMillis].
 */
internal fun ContactInviteV2.isValidForContactScan(nowMillis: Long = System.currentTimeMillis()): Boolean =
    inviteId.isNotBlank() && ownerAddress.isNotBlank() && ownerIdentityPubkey.isNotBlank() && !isExpired(nowMillis)
