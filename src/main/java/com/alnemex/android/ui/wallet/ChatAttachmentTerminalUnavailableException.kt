/*
 * IllegalStateException subtype carrying one fixed, parameterless unavailable-medium message.
 */
package com.alnemex.android.ui.wallet

internal class ChatAttachmentTerminalUnavailableException : IllegalStateException("Medium nicht mehr verfuegbar.")
