/*
 * Pairs a display label with an optional value and its FieldKind.
 */
package com.alnemex.android.profile

data class KnsProfileField(
    val label: String,
    val value: String?,
    val kind: FieldKind,
)
