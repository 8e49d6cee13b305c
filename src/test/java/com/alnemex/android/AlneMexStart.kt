package com.alnemex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.alnemex.standins.StandIns
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, Start): starts the app (TestAlneMexApplication, the host's
 * AlneMexApplication) and MainActivity under Robolectric, the app's host here, with frames every
 * 16 ms, lets the first screen settle, prints the texts it shows and draws it to
 * target/first-screen.png. Its name keeps it out of the plain `mvn -B test`:
 * `mvn -B test -Dtest=AlneMexStart -Dsurefire.failIfNoSpecifiedTests=false`
 * With -Dalnemex.standins=true it first starts the stand-ins of the servers (stubs/servers) and
 * points the node setting at the node stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlneMexStart {
    @Test
    fun start() {
        pacedFrames()
        if (StandIns.requested) {
            val standIns = startStandIns(RuntimeEnvironment.getApplication())
            println("AlneMex stand-ins on ${standIns.address.hostAddress}: node ${standIns.grpcEndpoint}")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        texts += shownTexts(composeRoot(decor).semanticsOwner.unmergedRootSemanticsNode)
        println("AlneMex first screen (target/first-screen.png) shows: $texts")
    }
}
