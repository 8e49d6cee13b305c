/*
 * Tells direct chats from group chats when keying playlist messages.
 */
package com.alnemex.android.ui.wallet

enum class VoicePlaylistScopeKind { Direct, Group }
