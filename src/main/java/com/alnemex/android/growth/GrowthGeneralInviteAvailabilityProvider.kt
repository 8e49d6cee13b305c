/*
 * Functional interface, so a lambda can report whether general invites are available.
 */
package com.alnemex.android.growth

internal fun interface GrowthGeneralInviteAvailabilityProvider {
    fun isAvailable(): Boolean
}
