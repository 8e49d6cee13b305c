/*
 * Single-method interface, usable as a lambda, whose commit returns a Boolean.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteFastLocalCompletion {
    fun commit(): Boolean
}
