/*
 * Gives one function per notification text: payment, contact-request events and avatar changes.
 * Each function fetches its string resource through alnemexString with the caller's Context. Only
 * the amount and name variants take arguments.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexString

/**
 * Wraps notification string resources. Arguments are passed to the resource placeholders unchanged.
 */
internal object AlneMexNotificationText {
    fun paymentReceived(context: Context): String =
        alnemexString(context, R.string.notification_payment_received)

    /**
     * amountKas must already be formatted by the caller, since nothing here rounds it or adds
     * units.
     */
    fun paymentReceivedAmount(context: Context, amountKas: String): String =
        alnemexString(context, R.string.notification_payment_received_amount, amountKas)

    fun contactRequestReceived(context: Context): String =
        alnemexString(context, R.string.notification_contact_request_received)

    fun contactRequestAccepted(context: Context): String =
        alnemexString(context, R.string.notification_contact_request_accepted)

    fun contactRequestRejected(context: Context): String =
        alnemexString(context, R.string.notification_contact_request_rejected)

    fun contactRequestRetracted(context: Context): String =
        alnemexString(context, R.string.notification_contact_request_retracted)

    fun contactRequestUpdated(context: Context): String =
        alnemexString(context, R.string.notification_contact_request_updated)

    /**
     * name fills the resource placeholder as given, so an empty name leaves that spot blank.
     */
    fun profileAvatarChanged(context: Context, name: String): String =
        alnemexString(context, R.string.notification_profile_avatar_changed, name)
}
