/*
 * The three outcomes of a contact invite send: accepted, definitively rejected, or unknown.
 */
package com.alnemex.android.fast

enum class FastContactInviteDeliveryDisposition {
    Accepted,
    DefinitiveRejection,
    DeliveryUnknown
}
