/*
 * Records local persistence by setting the shared boolean reference to true for the caller.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.OutboxMessageEntity

private suspend fun markLocallyPersisted(entity: OutboxMessageEntity, locallyPersisted: kotlin.jvm.internal.Ref.BooleanRef) {
    locallyPersisted.element = true
}
