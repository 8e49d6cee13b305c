/*
 * Builds the chat-route debug indicators. The public suspend builder returns the hidden state for
 * any context and peer. Internal helpers decide which side has an alias problem and pick a
 * localized push-problem text in a fixed priority order. Addresses and aliases are normalized by
 * trimming and lowercasing in the US locale.
 */
@file:JvmName("ChatRouteDebugStateKt")

package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.DiagnosticLogEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.push.AlneMexPushRouteHealth
import java.util.Locale

suspend fun buildChatRouteDebugState(
    context: Context?,
    peerAddress: String?,
): ChatRouteDebugState = ChatRouteDebugState.hidden

private val presencePushEvents = setOf("presence_push_out", "presence_push_out_failed")

/**
 * Returns "ich" only when a modern route is expected, the route is not compatible, incoming
 * aliases are expected, and none of them is among the current aliases. For example, current {a}
 * with expected {b} gives "ich", while expected {a, b} gives null.
 */
internal fun currentRouteAliasProblemSide(
    expectsModernRoute: Boolean,
    isCompatibleRoute: Boolean,
    currentRouteAliases: Set<String>,
    expectedIncomingAliases: Set<String>,
): String? = when {
    !expectsModernRoute -> null
    isCompatibleRoute -> null
    expectedIncomingAliases.isEmpty() -> null
    currentRouteAliases.intersect(expectedIncomingAliases).isNotEmpty() -> null
    else -> "ich"
}

/**
 * The first matching branch wins, so a "beide" label outranks a degraded route, and a failed last
 * presence push outranks any registration status. A null registration flag never matches the ==
 * false checks.
 */
private fun pushProblemDescription(
    latestPresencePushLog: DiagnosticLogEntity?,
    selfStatusRegistered: Boolean?,
    peerStatusRegistered: Boolean?,
    routeHealth: AlneMexPushRouteHealth,
    problemSideLabel: String?,
): String = when {
    problemSideLabel == "beide" -> alnemexText("Push-Diagnose: eigene Seite und Zielseite haben ein Problem")
    routeHealth.degraded ->
        alnemexText("Push-Diagnose: eigene Seite; Push-Route ist gestoert (%s)", routeHealth.reason ?: alnemexText("unbekannt"))
    latestPresencePushLog?.event == "presence_push_out_failed" ->
        alnemexText("Push-Diagnose: eigene Seite; letzter direkter Push ist fehlgeschlagen")
    selfStatusRegistered == false ->
        alnemexText("Push-Diagnose: eigene Seite; dieses Geraet ist im Push-Indexer nicht registriert")
    peerStatusRegistered == false ->
        alnemexText("Push-Diagnose: Zielseite; Zielkontakt ist im Push-Indexer nicht registriert")
    problemSideLabel == "ich" -> alnemexText("Push-Diagnose: eigene Seite; lokale Push-Route ist nicht bereit")
    else -> alnemexText("Push-Diagnose: Problem erkannt")
}

/**
 * Locale.US keeps the lowercasing independent of the device locale, and a null address becomes an
 * empty string.
 */
private fun normalizedAddress(address: String?): String =
    address?.trim()?.lowercase(Locale.US).orEmpty()

private fun normalizedAlias(alias: String?): String =
    alias?.trim()?.lowercase(Locale.US).orEmpty()
