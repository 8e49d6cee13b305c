/*
 * A single shared property reference that reads the address of a ContactEntity.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity
import kotlin.jvm.internal.PropertyReference1Impl

internal object AlneMexFirstOverviewContactsAddress : PropertyReference1Impl(ContactEntity::class.java, "address", "getAddress()Ljava/lang/String;", 0) {
    /**
     * The cast throws ClassCastException for any other receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(receiver: Any?): Any? = (receiver as ContactEntity).address
}
