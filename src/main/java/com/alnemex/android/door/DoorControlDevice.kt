/*
 * Describes one operable door with display texts and a PIN flag; actionLabel chooses a localized
 * label by comparing the id.
 */
package com.alnemex.android.door

import com.alnemex.android.i18n.alnemexText

data class DoorControlDevice(
    val id: String,
    val title: String,
    val subtitle: String,
    val kind: String,
    val pinRequired: Boolean = false,
) {
    val actionLabel: String
        get() = alnemexText(if (id == "") "" else "")
}
