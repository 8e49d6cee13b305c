/*
 * A single shared property reference that reads the Long id of a MessageEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewRecentId : PropertyReference1Impl(MessageEntity::class.java, "id", "getId()J", 0) {
    /**
     * The cast fails for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as MessageEntity).id
}
