/*
 * Guards outbound push on a flag read anew from AlneMexPushAvailabilityRuntime on each access.
 */
package com.alnemex.android.push

object AlneMexPushPermissionGate {
  fun requireOutboundAllowed() {
    // check throws IllegalStateException with this message when the flag is false.
    check(outboundAllowed) { "Push transport is unavailable while notifications are disabled" }
  }

  val outboundAllowed: Boolean
    get() = AlneMexPushAvailabilityRuntime.newFastOutboundAllowed
}
