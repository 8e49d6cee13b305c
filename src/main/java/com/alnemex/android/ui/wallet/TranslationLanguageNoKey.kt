/*
 * Key or content-type function that returns null for every item.
 */
package com.alnemex.android.ui.wallet

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object TranslationLanguageNoKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
    return null
    }
}
