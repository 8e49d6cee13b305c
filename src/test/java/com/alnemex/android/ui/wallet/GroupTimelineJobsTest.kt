package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A group's timeline through MainActivity: its rows, and edit, react and delete for everyone from a row's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupTimelineJobsTest {
    private val driver = GroupsDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun anOwnMessageIsEditedReactedToAndDeletedForEveryone() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.send("Hallo Runde")
        driver.shown("Hallo Runde")

        driver.longClick("Hallo Runde")
        driver.click(alnemexText("Bearbeiten"))
        driver.send("Hallo alle")
        driver.shown("Hallo alle")
        assertTrue(driver.texts().none { it == "Hallo Runde" })

        driver.longClick("Hallo alle")
        driver.click(alnemexText("Reagieren"))
        driver.click("\uD83D\uDC4D")
        driver.until { driver.stored(group.groupId).firstOrNull { "\uD83D\uDC4D" in it.payload } }
        driver.shown("\uD83D\uDC4D")

        driver.longClick("Hallo alle")
        driver.click(alnemexText("Für alle löschen"))
        driver.until { driver.stored(group.groupId).firstOrNull { "msg_delete_v1" in it.payload } }
        driver.until { driver.texts().none { it == "Hallo alle" }.takeIf { it } }
    }
}
