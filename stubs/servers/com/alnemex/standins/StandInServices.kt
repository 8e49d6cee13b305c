package com.alnemex.standins

/*
 * The service stand-ins of stubs/servers, by the host name the app's URLs name (BuildConfig's
 * addresses on standin.local hosts for Fast Push, the groups feed and invite links; the code's own
 * fixed hosts for the rest). The runner serves each handler for requests whose Host is that name.
 * [StandInServices] keeps the instances so a runner or test can also act as the services' other
 * side: grant a door, open a login ticket, write an invoice, enter a KNS domain.
 */

import com.sun.net.httpserver.HttpHandler

/** The shared bearer tokens, the same as this build's BuildConfig (src/main/java/com/alnemex/android/BuildConfig.java). */
object StandInTokens {
    const val FAST_PUSH = "standin-fast-push"
    const val GROUPS_FAST_FEED = "standin-groups-feed"
    const val INVITE_LINKS = "standin-invite-links"
}

class StandInServices(chain: StandInChainView?) {
    val fastPush = FastPushBroker(StandInTokens.FAST_PUSH)
    val groupsFeed = GroupsFastFeed(StandInTokens.GROUPS_FAST_FEED)
    val inviteLinks = InviteLinks(StandInTokens.INVITE_LINKS)
    val relay = RelayStore()
    val pulse = PulseBoard()
    val translation = TranslationService()
    val doorHub = DoorHub()
    val invoices = PosInvoices(chain)
    val authGateway = AuthGateway()
    val kns = KnsApi()
    val gift = GiftHost(chain)
    val watchtower = Watchtower()

    val handlers: Map<String, HttpHandler> = mapOf(
        "fast-push.standin.local" to fastPush,
        "groups-feed.standin.local" to groupsFeed,
        "invite-links.standin.local" to inviteLinks,
        "us-direct.relay.example" to relay,
        "logical-eu.relay.example" to relay,
        "eu-bypass.relay.example" to relay,
        "storage2.media-relay.example" to relay,
        "push.board.example" to pulse,
        "translation-service.example" to translation,
        "door-hub.example" to doorHub,
        "door-api.example" to doorHub,
        "pos.alnemex.app" to invoices,
        "alnemex.app" to invoices,
        "pos.vendor.example" to authGateway,
        "api.knsdomains.org" to kns,
        "push.gift-host.example" to gift,
        "gift-host.example" to gift,
        "watchtower.standin.local" to watchtower,
    )
}

/** Host name → handler; [ledger] is the node stand-in's state, seen through [StandInChainView] (null: no chain checks, no gift payouts). */
fun serviceHandlers(ledger: StandInChainView?): Map<String, HttpHandler> = StandInServices(ledger).handlers
