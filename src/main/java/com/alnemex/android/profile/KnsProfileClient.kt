package com.alnemex.android.profile

/**
 * Null or blank values yield no field; kept values are trimmed.
 */
private fun profileField(label: String, value: String?, kind: FieldKind): KnsProfileField? {
    val normalized = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    return KnsProfileField(label, normalized, kind)
}
