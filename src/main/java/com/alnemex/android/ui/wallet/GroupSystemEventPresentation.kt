/*
 * Turns group event payloads into short timeline sentences for the wallet UI. overviewSemantic
 * parses a payload into a prefixed kind plus actor and target addresses packed into one
 * separator-joined string. overviewText unpacks that string, passes each address through an
 * identity label function and picks a sentence via alnemexText; text runs both steps in order.
 * typedText reaches the same sentences from fields that are already split out, and prefers a ready
 * projected message. Every path ends in the generic "Gruppenereignis" label when the kind is
 * unknown or a required name is missing.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexLocale
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupPayload
import java.text.DateFormat
import java.util.Date
import java.util.Locale

internal object GroupSystemEventPresentation {
    private const val semanticKindPrefix = "group_system_"
    /**
     * The unit separator that joins and splits encoded arguments; semantic replaces it inside
     * values so splitting cannot cut an address apart.
     */
    private const val argumentSeparator = '\u001F'

    /**
     * Only the kind and one packed string, so it can be stored and rendered later by overviewText;
     * encodedArguments is null when there is nothing to encode.
     */
    data class OverviewSemantic(
        val kind: String,
        val encodedArguments: String?
    )

    /**
     * This is a prefix test only, so a prefixed kind that overviewText does not handle still
     * renders the generic label.
     */
    fun isOverviewSemanticKind(kind: String): Boolean = kind.startsWith(semanticKindPrefix)

    fun overviewSemantic(payload: String, fallbackSenderAddress: String): OverviewSemantic {
        /**
         * An unparsable payload becomes the generic event kind with no arguments.
         */
        val event = AlneMexGroupPayload.parseOrNull(payload)
            ?: return OverviewSemantic("$semanticKindPrefix" + "event", null)
        /**
         * The actor is taken from actorAddress, then createdBy, then the fallback sender, skipping
         * blank values; a blank fallback packs to null arguments, so the text falls back to the
         * generic label.
         */
        val actor = event.actorAddress?.trim()?.takeIf(String::isNotEmpty)
            ?: event.createdBy?.trim()?.takeIf(String::isNotEmpty)
            ?: fallbackSenderAddress.trim()
        val target = event.targetAddress?.trim()?.takeIf(String::isNotEmpty)
        return when (event.type) {
            "group_create_v1" -> semantic("${semanticKindPrefix}create", actor)
            "group_invite_v1" -> {
                // Without an explicit target, the first participant that differs from the actor
                // ignoring case is used; for actor "kaspa:ABC" and participants "kaspa:abc",
                // "kaspa:def" it picks "kaspa:def".
                val invitedAddress = target ?: event.participants.firstOrNull { it.normalized() != actor.normalized() }
                if (invitedAddress != null) {
                    semantic("${semanticKindPrefix}invite_target", actor, invitedAddress)
                } else {
                    semantic("${semanticKindPrefix}invite", actor)
                }
            }
            "group_join_v1" -> semantic("${semanticKindPrefix}join", actor)
            "group_decline_v1" -> semantic("${semanticKindPrefix}decline", actor)
            "group_leave_v1" -> {
                // A target that differs from the actor means someone else was removed; otherwise
                // this is a voluntary leave, credited to the target when present.
                if (target != null && target.normalized() != actor.normalized()) {
                    semantic("${semanticKindPrefix}removed", actor, target)
                } else {
                    semantic("${semanticKindPrefix}leave", target ?: actor)
                }
            }
            "group_member_update_v1", "group_members_v1" -> OverviewSemantic("${semanticKindPrefix}members", null)
            else -> OverviewSemantic("${semanticKindPrefix}event", null)
        }
    }

    fun overviewText(
        kind: String,
        encodedArguments: String?,
        identityLabel: (String) -> String = ::compactIdentityLabel
    ): String {
        // Blank entries are dropped, so positions can shift: an empty actor packed with target
        // "bob" decodes to ["bob"], and bob becomes the actor.
        val arguments = decodeArguments(encodedArguments)
        val actor = arguments.getOrNull(0)?.let(identityLabel)
        val target = arguments.getOrNull(1)?.let(identityLabel)
        // Each branch yields null when it lacks a required name, and the elvis at the end turns
        // that into the generic label.
        return when (kind) {
            "${semanticKindPrefix}create" -> actor?.let { alnemexText("%s hat die Gruppe erstellt.", it) }
            "${semanticKindPrefix}invite_target" -> when {
                actor != null && target != null -> alnemexText("%s hat %s zur Gruppe eingeladen.", actor, target)
                else -> null
            }
            "${semanticKindPrefix}invite" -> actor?.let { alnemexText("%s hat eine Gruppeneinladung erstellt.", it) }
            "${semanticKindPrefix}join" -> actor?.let { alnemexText("%s ist der Gruppe beigetreten.", it) }
            "${semanticKindPrefix}decline" -> actor?.let { alnemexText("%s hat die Gruppeneinladung abgelehnt.", it) }
            "${semanticKindPrefix}removed" -> when {
                actor != null && target != null -> alnemexText("%s hat %s aus der Gruppe entfernt.", actor, target)
                else -> null
            }
            "${semanticKindPrefix}leave" -> actor?.let { alnemexText("%s hat die Gruppe verlassen.", it) }
            "${semanticKindPrefix}members" -> alnemexText("Die Gruppenmitglieder wurden aktualisiert.")
            else -> null
        } ?: alnemexText("Gruppenereignis")
    }

    fun text(
        payload: String,
        fallbackSenderAddress: String,
        identityLabel: (String) -> String = ::compactIdentityLabel
    ): String {
        val semantic = overviewSemantic(payload, fallbackSenderAddress)
        return overviewText(semantic.kind, semantic.encodedArguments, identityLabel)
    }

    fun typedText(
        eventKind: String?,
        actorAddress: String?,
        targetAddress: String?,
        projectedMessage: String?,
        identityLabel: (String) -> String = ::compactIdentityLabel
    ): String {
        // A non-blank projected message wins outright and is returned trimmed.
        projectedMessage?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
        val actor = actorAddress?.trim()?.takeIf(String::isNotEmpty)?.let(identityLabel)
        val target = targetAddress?.trim()?.takeIf(String::isNotEmpty)?.let(identityLabel)
        // The kind is trimmed and lowercased here, so "GROUP_JOIN_V1" matches, whereas
        // overviewSemantic compares event.type exactly.
        return when (eventKind?.trim()?.lowercase(Locale.US)) {
            "group_create_v1" -> actor?.let { alnemexText("%s hat die Gruppe erstellt.", it) }
            "group_invite_v1" -> when {
                actor != null && target != null -> alnemexText("%s hat %s zur Gruppe eingeladen.", actor, target)
                actor != null -> alnemexText("%s hat eine Gruppeneinladung erstellt.", actor)
                else -> null
            }
            "group_join_v1" -> actor?.let { alnemexText("%s ist der Gruppe beigetreten.", it) }
            "group_decline_v1" -> actor?.let { alnemexText("%s hat die Gruppeneinladung abgelehnt.", it) }
            "group_leave_v1" -> when {
                // This compares the labels produced by identityLabel, case-sensitively, not the
                // normalized addresses.
                actor != null && target != null && actor != target -> alnemexText("%s hat %s aus der Gruppe entfernt.", actor, target)
                target != null -> alnemexText("%s hat die Gruppe verlassen.", target)
                actor != null -> alnemexText("%s hat die Gruppe verlassen.", actor)
                else -> null
            }
            "group_member_update_v1", "group_members_v1" -> alnemexText("Die Gruppenmitglieder wurden aktualisiert.")
            else -> null
        } ?: alnemexText("Gruppenereignis")
    }

    /**
     * Negative times are clamped to the epoch before formatting with the short date and short time
     * styles of the locale.
     */
    fun timestampLabel(createdAtMillis: Long, locale: Locale = alnemexLocale()): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
            .format(Date(createdAtMillis.coerceAtLeast(0L)))

    fun compactIdentityLabel(address: String): String {
        val raw = address.trim()
        // For a longer raw address, the case-sensitive "kaspa:" prefix is dropped. A 24-character
        // body "abcdefghijklmnopqrstuvwx" becomes "abcdefgh...stuvwx". A 15-character body after
        // the prefix, 21 characters in all, is returned unchanged.
        if (raw.length <= 20) return raw
        val btaAddress = raw.removePrefix("kaspa:")
        return if (btaAddress.length > 16) {
            "${btaAddress.take(8)}...${btaAddress.takeLast(6)}"
        } else {
            raw
        }
    }

    // Arguments are joined by the unit separator; separators inside a value become spaces.
    private fun semantic(kind: String, vararg arguments: String): OverviewSemantic {
        // For example, " alice " and "bob" pack to "alice", the separator, then "bob". A single
        // blank argument packs to an empty string, which is stored as null.
        val encoded =
            arguments
                .map { it.trim().replace(argumentSeparator, ' ') }
                .joinToString(argumentSeparator.toString())
                .takeIf(String::isNotEmpty)
        return OverviewSemantic(kind = kind, encodedArguments = encoded)
    }

    /**
     * A null input decodes to an empty list, so both actor and target come out null.
     */
    private fun decodeArguments(encodedArguments: String?): List<String> =
        encodedArguments
            ?.split(argumentSeparator)
            .orEmpty()
            .map(String::trim)
            .filter(String::isNotEmpty)

    /**
     * This is used only to compare addresses in overviewSemantic, never for display.
     */
    private fun String.normalized(): String = trim().lowercase(Locale.US)
}
