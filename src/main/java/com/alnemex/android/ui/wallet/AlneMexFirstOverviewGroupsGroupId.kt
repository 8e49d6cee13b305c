/*
 * A single shared property reference that reads the groupId of a GroupConversationEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupConversationEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewGroupsGroupId : PropertyReference1Impl(GroupConversationEntity::class.java, "groupId", "getGroupId()Ljava/lang/String;", 0) {
    /**
     * The cast throws ClassCastException for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as GroupConversationEntity).groupId
}
