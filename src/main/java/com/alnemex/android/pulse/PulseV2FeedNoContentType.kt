/*
 * Content-type function that returns null for any item it is given.
 */
package com.alnemex.android.pulse

private object PulseV2FeedNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
