/*
 * Calls requireCurrent with a prefixed name, so "send" becomes "outbox_contextual_send".
 */
package com.alnemex.android.chat

internal suspend fun ProcessOwnedSendAuthority.requireContextualSender(operationName: String) {
    requireCurrent("outbox_contextual_$operationName")
}
