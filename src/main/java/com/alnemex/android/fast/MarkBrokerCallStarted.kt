/*
 * Private suspend helper that sets a shared mutable flag to true, so the caller holding the Ref
 * sees the change.
 */
package com.alnemex.android.fast

import kotlin.jvm.internal.Ref

private suspend fun markBrokerCallStarted(brokerCallStarted: Ref.BooleanRef) {
	brokerCallStarted.element = true
}
