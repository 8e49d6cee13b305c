/*
 * A function value that takes the Uri out of a Uri-and-Long pair.
 */
package com.alnemex.android.backup

import android.net.Uri

private val pairFirstSelector: (Pair<Uri, Long>) -> Uri = Pair<Uri, Long>::first
