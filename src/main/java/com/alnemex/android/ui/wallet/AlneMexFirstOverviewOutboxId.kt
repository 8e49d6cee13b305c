/*
 * A single shared property reference that reads the Long id of an OutboxMessageEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewOutboxId : PropertyReference1Impl(OutboxMessageEntity::class.java, "id", "getId()J", 0) {
    /**
     * The cast fails for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as OutboxMessageEntity).id
}
