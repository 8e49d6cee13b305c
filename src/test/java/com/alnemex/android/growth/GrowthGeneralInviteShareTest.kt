/*
 * Checks the general invite flow through a coordinator built with a lambda that returns true. An
 * install-invite deep link with no identity leads to the welcome screen. The share decision turns
 * the German copy into a SEND intent whose text is the body, a newline and the invite link. A body
 * that already carries a link yields Unavailable instead.
 */
package com.alnemex.android.growth

import com.alnemex.android.deeplink.AlneMexDeepLinkTarget
import com.alnemex.android.i18n.AlneMexAppLanguage
import com.alnemex.android.i18n.ContactGrowthGeneralInviteText
import org.junit.Assert.assertEquals
import org.junit.Test

class GrowthGeneralInviteShareTest {
    @Test
    fun installInviteOpensWelcomeAndSharesBodyWithTheInviteLinkOnce() {
        val coordinator = GrowthGeneralInviteCoordinator { true }
        val copy = ContactGrowthGeneralInviteText.copy(AlneMexAppLanguage.German)
        assertEquals(
            GrowthGeneralInviteDestination.Welcome,
            coordinator.destination(AlneMexDeepLinkTarget.InstallInvite, GrowthGeneralInviteIdentityState.Missing),
        )

        // The cast fails the test if the decision is anything other than Launch.
        val launch = coordinator.shareDecision(copy) as GrowthGeneralInviteShareDecision.Launch
        val spec = GrowthGeneralInviteShareIntentContract.spec(launch.payload)
        assertEquals("android.intent.action.SEND", spec.action)
        assertEquals("${copy.shareBody}\nhttps://app.example/invite", spec.text)

        // Mistake: a share body that already carries its own link is not shared.
        assertEquals(
            GrowthGeneralInviteShareDecision.Unavailable,
            coordinator.shareDecision(copy.copy(shareBody = "see https://elsewhere.example")),
        )
    }
}
