/*
 * Canonical form for identifiers: trimmed, then lowercased with US locale rules.
 */
@file:JvmName("IndexerMessageBindingPolicyKt")

package com.alnemex.android.db

import java.util.Locale

internal fun String.canonical(): String = trim().lowercase(Locale.US)
