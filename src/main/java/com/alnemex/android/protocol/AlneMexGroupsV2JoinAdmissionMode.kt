/*
 * Lists the ways of joining a group, each with its wire string.
 */
package com.alnemex.android.protocol

enum class AlneMexGroupsV2JoinAdmissionMode(val wireValue: String) {
    Request("request"),
    OpenLink("open_link"),
}
