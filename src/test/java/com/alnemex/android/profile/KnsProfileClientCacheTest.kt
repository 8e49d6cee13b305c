package com.alnemex.android.profile

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The profile screen shows KnsProfileClient.cached (UI loadKnsProfile); fetch needs the fixed KNS host. */
@RunWith(RobolectricTestRunner::class)
class KnsProfileClientCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val legacy = context.getSharedPreferences("alnemex_kns_profile_cache_v1", Context.MODE_PRIVATE)

    @Test
    fun legacyCachedProfileMovesIntoTheDatabaseOnceAndAnEmptyOneIsIgnored() = runBlocking {
        val entry = JSONObject()
            .put("address", "Kaspa:QOwner")
            .put("primaryDomain", "alice.kas")
            .put("domains", JSONArray().put(JSONObject().put("fullName", "alice.kas").put("inscriptionId", "i1")))
            .put("profileBio", "hi")
            .put("fetchedAtMillis", 1_234L)
        legacy.edit().putString("kns:kaspa:qowner", entry.toString()).putString("kns:kaspa:qempty", "{\"address\":\"kaspa:qempty\"}").commit()

        val cached = KnsProfileClient(context).cached(" Kaspa:QOwner ")!!
        assertEquals("kaspa:qowner", cached.address)
        assertEquals("alice.kas", cached.primaryDomain)
        assertEquals(listOf(KnsDomainInfo("alice.kas", "i1", "default")), cached.domains)
        assertEquals(1_234L, cached.fetchedAtMillis)
        assertFalse(legacy.contains("kns:kaspa:qowner"))
        // A new client (a later start) reads the migrated row from the database.
        assertEquals(cached, KnsProfileClient(context).cached("kaspa:qowner"))

        // The harmless mistakes: an entry with nothing but its address, and a blank address.
        assertNull(KnsProfileClient(context).cached("kaspa:qempty"))
        assertNull(KnsProfileClient(context).cached("  "))
    }
}
