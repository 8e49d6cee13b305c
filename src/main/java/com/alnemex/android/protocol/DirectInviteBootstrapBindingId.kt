/*
 * Groups the direct-invite bootstrap binding identifiers as string constants. Each value is the
 * property name in upper snake case, prefixed with BIND_.
 */
package com.alnemex.android.protocol

object DirectInviteBootstrapBindingId {
    /**
     * Every value is distinct and const, so each can serve as a compile-time key.
     */
    const val inviteId = "BIND_INVITE_ID"
    const val localOwner = "BIND_LOCAL_OWNER"
    const val capabilityHash = "BIND_CAPABILITY_HASH"
    const val ciphertextHash = "BIND_CIPHERTEXT_HASH"
    const val createSignature = "BIND_CREATE_SIGNATURE"
    const val claimTime = "BIND_CLAIM_TIME"
    const val onlineReceipt = "BIND_ONLINE_RECEIPT"
    const val bootstrapClaimant = "BIND_BOOTSTRAP_CLAIMANT"
    const val claimantAddressKey = "BIND_CLAIMANT_ADDRESS_KEY"
    const val ownerAddressKey = "BIND_OWNER_ADDRESS_KEY"
    const val receiptClaim = "BIND_RECEIPT_CLAIM"
    const val transportSender = "BIND_TRANSPORT_SENDER"
}
