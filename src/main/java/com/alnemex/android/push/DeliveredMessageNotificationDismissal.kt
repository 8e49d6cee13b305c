/*
 * Cancels delivered-message notifications for the given identities. It first scans the active
 * notifications and cancels each one whose tag and id match, or whose kind and exact-key extras
 * match. Those extras are the ones the builder extension in this package writes. If no
 * notification manager is available or the scan throws, it falls back to cancelling each identity
 * by tag and id through the compat manager.
 */
package com.alnemex.android.push

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

object DeliveredMessageNotificationDismissal {
    fun dismiss(context: Context, identity: DeliveredMessageNotificationIdentity?) {
        dismissAll(context, listOfNotNull(identity))
    }

    fun dismissAll(context: Context, identities: Iterable<DeliveredMessageNotificationIdentity?>) {
        // Null identities are dropped and duplicates by kind and exact key are kept once; an empty
        // result returns before any system service is looked up.
        val desired = identities.filterNotNull()
            .distinctBy { identity -> identity.kind to identity.exactKey }
        if (desired.isEmpty()) return
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(NotificationManager::class.java)
        // A successful scan returns here; any exception thrown inside it sends control to the
        // tag-and-id fallback.
        if (manager != null && runCatching {
                val desiredExactKeys = desired.map { identity -> identity.kind.wireValue to identity.exactKey }.toSet()
                val desiredTagIds = desired.map { identity -> identity.notificationTag to identity.notificationId }.toSet()
                manager.activeNotifications.forEach { notification ->
                    val extras = notification.notification.extras
                    val kind = extras.getString("alnemex.delivered_message.kind")
                    val exactKey = extras.getString("alnemex.delivered_message.exact_key")
                    // Both extras must be present, so a notification built without the identity
                    // extras can only match by tag and id.
                    val matchesExtras = kind != null && exactKey != null && (kind to exactKey) in desiredExactKeys
                    val matchesTagId = (notification.tag to notification.id) in desiredTagIds
                    if (matchesTagId || matchesExtras) {
                        manager.cancel(notification.tag, notification.id)
                    }
                }
            }.isSuccess
        ) return

        // Without a usable active-notification listing, cancel by tag and id only.
        val compatManager = NotificationManagerCompat.from(appContext)
        // Each cancel is wrapped on its own, so one failure does not stop the remaining cancels.
        desired.forEach { identity ->
            runCatching {
                compatManager.cancel(identity.notificationTag, identity.notificationId)
            }
        }
    }
}
