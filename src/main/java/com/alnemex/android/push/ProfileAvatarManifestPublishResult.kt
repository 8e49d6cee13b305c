/*
 * Publish outcome holding two counts: notified devices and recipients.
 */
package com.alnemex.android.push

data class ProfileAvatarManifestPublishResult(
    val notifiedDevices: Int,
    val recipientCount: Int,
)
