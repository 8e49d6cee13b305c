/*
 * Default item-key function that returns null for every post passed to it.
 */
package com.alnemex.android.pulse

private object PulseV2AuthorItemKeyDefault : (PulseV2Post) -> Any? {
    override fun invoke(post: PulseV2Post): Any? = null
}
