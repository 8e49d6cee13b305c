package com.alnemex.android.groups

import java.util.Comparator

import org.json.JSONObject

// Events without a server sequence sort after all sequenced ones.
internal class ServerSeqComparator : Comparator<JSONObject> {
    /**
     * Missing sequences tie with each other and with a real Long.MAX_VALUE.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int = left.optLong("server_seq", Long.MAX_VALUE).compareTo(
        right.optLong("server_seq", Long.MAX_VALUE)
    )
}
