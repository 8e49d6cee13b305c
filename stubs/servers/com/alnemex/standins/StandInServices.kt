/*
 * The stand-ins of the other HTTP services by host (Fast Push broker, Groups Fast Feed, invite links,
 * relay, Pulse board, translation, door hub, POS, auth gateway, KNS API, gift host, watchtower).
 * Placeholder: this branch adds none; the services' own branch fills the map.
 */
package com.alnemex.standins

import com.sun.net.httpserver.HttpHandler

fun serviceHandlers(ledger: StandInLedger): Map<String, HttpHandler> = emptyMap()
