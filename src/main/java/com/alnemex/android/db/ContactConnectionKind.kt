package com.alnemex.android.db

/**
 * storageValue is the persisted form; renaming one makes fromStorage read old rows as Connected,
 * because unknown values fall back.
 */
enum class ContactConnectionKind(val storageValue: String) {
    Connected("connected"),
    AddressOnly("address_only");

    companion object {
        // Unknown or missing stored values fall back to Connected.
        fun fromStorage(rawValue: String?): ContactConnectionKind =
            entries.firstOrNull { it.storageValue == rawValue?.trim()?.lowercase() }
                ?: Connected

        // Connected takes precedence over AddressOnly; two missing kinds yield Connected.
        fun merge(existing: ContactConnectionKind?, incoming: ContactConnectionKind?): ContactConnectionKind =
            if (existing == Connected || incoming == Connected) {
                Connected
            } else if (existing == AddressOnly || incoming == AddressOnly) {
                AddressOnly
            } else {
                Connected
            }
    }
}
