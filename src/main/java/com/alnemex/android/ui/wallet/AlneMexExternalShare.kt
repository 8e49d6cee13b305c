package com.alnemex.android.ui.wallet

internal data class AlneMexExternalShare(
    val text: String?,
    val items: List<AlneMexExternalShareItem>,
    val id: Long = System.nanoTime()
) {
    val hasItems: Boolean get() = items.isNotEmpty()
}
