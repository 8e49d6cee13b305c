/*
 * Tells callers to drop contact invite bootstrap acks whenever the ingress gate reports contacts
 * as disabled.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ContactInviteV2IngressGate

object FastContactInviteBootstrapAckGate {
    fun shouldDrop(contactEnabled: Boolean = ContactInviteV2IngressGate.contactEnabled()): Boolean =
        !contactEnabled
}
