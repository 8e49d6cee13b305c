/*
 * Thin helpers over the contact-create dialog's Compose state holders: readers return the current
 * value, and setters overwrite the saving flag and status message.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.protocol.ContactInviteV2

internal fun readActiveInvite(activeInvite: MutableState<ContactInviteV2?>): ContactInviteV2? = activeInvite.value

/**
 * The address and alias readers trim surrounding whitespace, so whitespace-only input reads as an
 * empty string.
 */
internal fun readAddressOrDomain(addressOrDomain: MutableState<String>): String = addressOrDomain.value.trim()

internal fun readAlias(contactName: MutableState<String>): String = contactName.value.trim()

internal fun readIsSaving(isSaving: MutableState<Boolean>): Boolean = isSaving.value

internal fun setIsSaving(isSaving: MutableState<Boolean>, saving: Boolean) { isSaving.value = saving }

internal fun setStatus(statusMessage: MutableState<String?>, status: String?) { statusMessage.value = status }
