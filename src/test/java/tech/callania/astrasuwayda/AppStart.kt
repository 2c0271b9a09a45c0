package tech.callania.astrasuwayda

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The start, as the README gives it: the stand-in server, then MainActivity under Robolectric (the
 * host); prints the texts on screen and saves a picture of it as target/astrasuwayda.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class AppStart {
    @Test
    fun start() {
        StandInServer.start()
        val ui = Ui.start()
        ui.waitFor("AstraGo", 60)
        ui.texts().forEach(::println)
        ui.screenshot(File("target/astrasuwayda.png"))
    }
}
