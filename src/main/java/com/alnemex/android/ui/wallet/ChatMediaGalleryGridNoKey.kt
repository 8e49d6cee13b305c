/*
 * Key function that returns null for any value, so items get no key.
 */
package com.alnemex.android.ui.wallet

object ChatMediaGalleryGridNoKey : (Any?) -> Nothing? {
    override operator fun invoke(value: Any?): Nothing? = null
}
