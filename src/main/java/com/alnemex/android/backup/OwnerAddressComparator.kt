/*
 * Orders rows by the owner_address string inside each row's state object. If either field is
 * missing, org.json throws JSONException.
 */
package com.alnemex.android.backup

import org.json.JSONObject

internal class OwnerAddressComparator : Comparator<JSONObject> {
    override fun compare(
        left: JSONObject,
        right: JSONObject
    ): Int = compareValues(
        left.getJSONObject("state").getString("owner_address"),
        right.getJSONObject("state").getString("owner_address")
    )
}
