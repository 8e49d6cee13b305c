/*
 * Lets OkHttp resolve an avatar host only when the hostname passes the syntax check and the system
 * lookup's addresses pass the public-address check. Otherwise it throws UnknownHostException, so
 * the request fails at DNS.
 */
package com.alnemex.android.profile

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

object PublicOnlyKnsAvatarDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (!isAcceptedKnsAvatarSourceHost(hostname)) {
            throw UnknownHostException("KNS avatar host syntax is not public.")
        }
        val addresses = Dns.SYSTEM.lookup(hostname)
        if (!addresses.resolvedKnsAvatarAddressesArePublic()) {
            throw UnknownHostException("KNS avatar host did not resolve exclusively to public IPs.")
        }
        return addresses
    }
}
