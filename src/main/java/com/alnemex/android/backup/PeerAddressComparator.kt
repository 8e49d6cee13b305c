/*
 * Orders rows by their peer_address string. getString throws if the field is missing.
 */
package com.alnemex.android.backup

import org.json.JSONObject

internal class PeerAddressComparator : Comparator<JSONObject> {
    override fun compare(
        left: JSONObject,
        right: JSONObject
    ): Int = compareValues(left.getString("peer_address"), right.getString("peer_address"))
}
