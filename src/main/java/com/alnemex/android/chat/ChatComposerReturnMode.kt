/*
 * Lists the two return modes the chat composer can be set to.
 */
package com.alnemex.android.chat

enum class ChatComposerReturnMode {
    Standard,
    Chat
}
