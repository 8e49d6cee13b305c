/*
 * Identifies which direct conversation or group owns voice input, trimming and lowercasing ids so
 * differently cased or padded ids give equal scopes.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

data class AlneMexVoiceOwnerScope(val kind: AlneMexVoiceOwnerKind, val targetId: String) {
    init {
        // Blank ids are rejected, so direct(" ") trims to empty and throws
        // IllegalArgumentException.
        require(targetId.isNotBlank())
    }

    companion object {
        fun direct(conversationId: String): AlneMexVoiceOwnerScope {
            return AlneMexVoiceOwnerScope(AlneMexVoiceOwnerKind.Direct, conversationId.trim().lowercase(Locale.US))
        }

        fun group(groupId: String): AlneMexVoiceOwnerScope {
            return AlneMexVoiceOwnerScope(AlneMexVoiceOwnerKind.Group, groupId.trim().lowercase(Locale.US))
        }

        fun active(directConversationId: String?, groupId: String?): AlneMexVoiceOwnerScope? {
            // Group wins: active("Ab ", "G1") gives Group "g1", while a blank groupId falls
            // through to Direct "ab".
            groupId?.trim()?.takeIf { it.isNotEmpty() }?.let { return group(it) }
            directConversationId?.trim()?.takeIf { it.isNotEmpty() }?.let { return direct(it) }
            return null
        }
    }
}
