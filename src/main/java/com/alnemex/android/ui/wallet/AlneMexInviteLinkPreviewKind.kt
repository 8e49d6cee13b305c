/*
 * Lists the two kinds of invite link preview: contact or group.
 */
package com.alnemex.android.ui.wallet

enum class AlneMexInviteLinkPreviewKind { Contact, Group }
