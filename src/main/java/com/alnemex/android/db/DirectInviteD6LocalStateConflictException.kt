/*
 * IllegalStateException whose message ends with the operation tag, e.g. whole_tuple_delete.
 */
package com.alnemex.android.db

class DirectInviteD6LocalStateConflictException(
    operation: String,
) : IllegalStateException("direct_invite_d6_local_state_conflict:$operation")
