package com.alnemex.android.db

/**
 * Immutable UI cache scope, identified by [namespace] and [generation].
 */
data class SqlPresentationBitmapCacheScope(
    val namespace: String,
    val generation: Long,
) {
    companion object {
        /**
         * Data-class equality makes any scope built from "unscoped" and 0L equal to this one.
         */
        val Unscoped = SqlPresentationBitmapCacheScope("unscoped", 0L)
    }
}
