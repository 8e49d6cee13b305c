package com.alnemex.android.backup

enum class AlneMexBackupRunKind(val wireName: String) {
    Automatic("automatic"),
    Manual("manual"),
    Setup("setup");

    companion object {
        /** An unknown or missing name reads as an automatic run. */
        fun fromWireName(value: String): AlneMexBackupRunKind =
            entries.firstOrNull { it.wireName == value } ?: Automatic
    }
}
