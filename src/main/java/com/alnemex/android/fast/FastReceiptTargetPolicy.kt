package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import java.util.Locale

/**
 * Authorizes a receipt wake against a local message: the message must be
 * outbound, sent to the wake's reporter by the wake's addressee.
 */
object FastReceiptTargetPolicy {
    fun isAuthorized(
        wake: FastPushWakePayload,
        target: FastMessageEntity,
    ): Boolean {
        // A blank or control-character address on either side fails authorization before direction
        // is checked.
        val targetSender = target.senderAddress.normalizedReceiptAddress() ?: return false
        val targetReceiver = target.receiverAddress.normalizedReceiptAddress() ?: return false
        val wakeAddressee = wake.toWallet.normalizedReceiptAddress() ?: return false
        val wakeReporter = wake.fromWallet.normalizedReceiptAddress() ?: return false
        // Roles cross: the message's sender must match the wake's addressee, and its receiver the
        // wake's reporter.
        return target.direction.trim().equals(FastMessageDirection.Outbound.wireValue, ignoreCase = true) &&
                targetSender == wakeAddressee &&
                targetReceiver == wakeReporter
    }

    private fun String.normalizedReceiptAddress(): String? {
        // Locale.US keeps lowercasing the same whatever the device locale.
        val value = trim().lowercase(Locale.US)
        if (value.isEmpty() || value.any(Char::isISOControl)) return null
        return value
    }
}
