/*
 * Adds a builder extension that stores the identity's kind wire value and exact key as
 * notification extras. It uses the same keys the dismissal scan reads, so a shown notification can
 * later be matched and cancelled even when its tag or id differ.
 */
@file:JvmName("DeliveredMessageNotificationDismissalKt")

package com.alnemex.android.push

import android.os.Bundle
import androidx.core.app.NotificationCompat

fun NotificationCompat.Builder.withDeliveredMessageIdentity(
    identity: DeliveredMessageNotificationIdentity,
): NotificationCompat.Builder =
    addExtras(
        Bundle().apply {
            putString("alnemex.delivered_message.kind", identity.kind.wireValue)
            putString("alnemex.delivered_message.exact_key", identity.exactKey)
        },
    )
