/*
 * Names each kind of chat payload, from media and replies to reactions, payments and internal
 * messages.
 */
package com.alnemex.android.protocol

enum class AlneMexChatPayloadKind {
  Text,
  Image,
  Video,
  Audio,
  File,
  Reply,
  Reaction,
  Payment,
  Internal,
}
