/*
 * Holds the four texts of a runtime update prompt, listable in declaration order.
 */
package com.alnemex.android.i18n

data class ContactGrowthRuntimeUpdateCopy(
    val title: String,
    val body: String,
    val update: String,
    val later: String,
) {
    fun values(): List<String> = listOf(title, body, update, later)
}
