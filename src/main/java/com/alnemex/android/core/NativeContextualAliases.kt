/*
 * Pairs two alias strings, one labelled mine and one labelled theirs.
 */
package com.alnemex.android.core

data class NativeContextualAliases(
    val myAlias: String,
    val theirAlias: String,
)
