/*
 * Identifies an attachment owner by address, binding hash and revision, and throws on construction
 * if any value is not already in normalized recovery form.
 */
package com.alnemex.android.ui.wallet

data class ChatAcceptedAttachmentOwner(
    val address: String,
    val bindingHash: String,
    val revision: Long
) {
    init {
        require(address == address.normalizedRecoveryValue())
        require(address.length in 1..160)
        require(bindingHash == bindingHash.normalizedRecoveryValue())
        require(bindingHash.matches(recoveryBindingHashPattern))
        require(revision > 0)
    }
}
