/*
 * Two choices: Retain, or RemoveCompleteTuple.
 */
package com.alnemex.android.db

enum class DirectInviteD6ClearPolicy {
    Retain,
    RemoveCompleteTuple,
}
