/*
 * A single shared property reference that reads the id of a ConversationEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewConversationsId : PropertyReference1Impl(ConversationEntity::class.java, "id", "getId()Ljava/lang/String;", 0) {
    /**
     * The cast throws ClassCastException for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as ConversationEntity).id
}
