/*
 * A single shared property reference that reads the requestKey of a ContactRequestEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewRequestsRequestKey : PropertyReference1Impl(ContactRequestEntity::class.java, "requestKey", "getRequestKey()Ljava/lang/String;", 0) {
    /**
     * The cast throws ClassCastException for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as ContactRequestEntity).requestKey
}
