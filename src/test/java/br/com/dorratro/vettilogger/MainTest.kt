/*
 * Runs the whole program once for the class and drives it through its window and real UDP packets,
 * checking the tabs, the log files and the saved config. The companion's start writes a config
 * with a free port, launches main and waits for the stage. After that, onFx runs each read or
 * click on the JavaFX thread, and waitFor polls until the asynchronous results appear. The tests
 * must run in order, because the second one renames and counts tabs created by the first.
 */
package br.com.dorratro.vettilogger

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.stage.WindowEvent
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.fail

// Starts the real program under the display of the test run, with its home folder in a temporary one
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MainTest {
    companion object {
        /**
         * The temporary folder becomes user.home, and the program's own folder sits inside it.
         */
        private val dir: Path = Files.createTempDirectory("home").resolve("DorratroLogger")
        private val port = freePort()

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("user.home", dir.parent.toString())
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("config.properties"), "UdpPort=$port\n")
            thread(isDaemon = true) { main(arrayOf()) }
            waitFor { onFx { Main.stageMain.isShowing } }
            Thread.sleep(500)
        }

        /**
         * Binding port 0 makes the system pick an unused port, and closing the socket leaves that
         * port for the program.
         */
        private fun freePort() = DatagramSocket(0).use { it.localPort }

        private fun send(port: Int, text: String) = DatagramSocket().use {
            // The length in chars equals the byte count only because every message sent here is
            // ASCII.
            it.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port))
        }

        private fun <T> onFx(block: () -> T): T {
            val task = FutureTask(block)
            Platform.runLater(task)
            // The JavaFX nodes are read and changed only on the FX thread, and the caller blocks
            // for at most 5 seconds for the result.
            return task.get(5, TimeUnit.SECONDS)
        }

        private fun waitFor(check: () -> Boolean) {
            // It makes 100 tries 100 ms apart, about 10 seconds, before the test fails.
            repeat(100) {
                // An exception counts as not ready yet, for example while Main.stageMain is still
                // uninitialized during startup.
                if (runCatching(check).getOrDefault(false)) return
                Thread.sleep(100)
            }
            fail("timed out")
        }

        private fun node(id: String) = Main.stageMain.scene.lookup("#$id")

        /**
         * Returns (title, text) pairs in tab order.
         */
        private fun tabs() = onFx { (node("tabPane") as TabPane).tabs.map { it.text to (it.content as TextArea).text } }

        private fun log(name: String) = Files.readString(dir.resolve(name))
    }

    @Test
    @Order(1)
    fun `logs each device in its own tab and file`() {
        send(port, "AA-BB-CC-DD-EE-FF => ola\r\n")
        send(port, "sem mac\r\n")
        send(port, "AA-BB-CC-DD-EE-FF => de novo\r\n")
        // Waiting for "de novo" in the first tab ensures all three packets have been handled,
        // since the packet without a MAC was sent before it.
        waitFor { tabs().let { it.size == 2 && it[0].second.contains("de novo") } }

        val withMac = log("DorratroLogger.log (AA-BB-CC-DD-EE-FF).log").lines().filter { it.isNotBlank() }
        assertTrue(withMac[0].endsWith(" - DorratroLogger v01.00.00"), withMac[0])
        assertTrue(withMac[1].endsWith(" - DorratroLogger: porta UDP $port aberta"), withMac[1])
        // A logged line holds the date, time, sender address and message, without the "MAC => "
        // prefix that was sent.
        assertTrue(withMac[2].matches(Regex("""\d{4}/\d\d/\d\d \d\d:\d\d:\d\d - +127\.0\.0\.1:\d+ - ola""")), withMac[2])
        assertTrue(withMac[3].endsWith(" - de novo"), withMac[3])
        assertEquals(4, withMac.size)
        val noMac = log("DorratroLogger.log (sem MAC).log").lines().filter { it.isNotBlank() }
        assertEquals(3, noMac.size)
        assertTrue(noMac[2].endsWith(" - sem mac"), noMac[2])

        val (tabMac, tabNoMac) = tabs()
        assertEquals("AA-BB-CC-DD-EE-FF", tabMac.first)
        assertTrue(tabMac.second.contains(" - ola") && !tabMac.second.contains("sem mac"))
        assertEquals("sem MAC", tabNoMac.first)
        assertTrue(tabNoMac.second.contains(" - sem mac") && tabNoMac.second.contains("porta UDP $port aberta"))
    }

    @Test
    @Order(2)
    fun `window settings change the port, log name, auto tab and tab names and are saved on close`() {
        val newPort = freePort()
        val portField = node("textUdpPort") as TextField
        val toggle = node("toggleUdpPort") as ButtonBase
        onFx {
            val tabPane = node("tabPane") as TabPane
            (node("textTabName") as TextField).text = "bancada"
            // The same name is applied to both tabs, but only the MAC tab changes title, because
            // tabTitle ignores names for an empty MAC.
            for (i in 0..1) {
                tabPane.selectionModel.select(i)
                (node("buttonTabName") as Button).fire()
            }
            toggle.fire()
        }
        // Turning the toggle off must append a "fechada" line to every tab.
        waitFor { tabs().all { it.second.contains("fechada") } }
        Thread.sleep(200)
        onFx {
            portField.text = "abc"
            toggle.fire()
        }
        // "abc" is rejected and the old port comes back, so this click reopens the old port
        // instead of a new one.
        assertEquals("$port", portField.text)
        // Closing the reopened old port writes a second "fechada", which is why both counts below
        // expect 2.
        onFx { toggle.fire() }
        Thread.sleep(200)
        onFx {
            portField.text = "$newPort"
            toggle.fire()
            (node("textLogFileName") as TextField).apply { text = "Bancada.log" }.fireEvent(ActionEvent())
            (node("checkAutoTab") as ButtonBase).fire()
        }
        Thread.sleep(200)
        send(newPort, "11-22-33-44-55-66 => novo\r\n")
        waitFor { tabs().size == 3 }

        val tabs = tabs()
        val (tabMac, tabNoMac) = tabs
        assertEquals(listOf("bancada", "sem MAC", "11-22-33-44-55-66"), tabs.map { it.first })
        // Splitting on the text and subtracting one counts its occurrences.
        assertEquals(2, tabMac.second.split("porta UDP $port fechada").size - 1)
        assertEquals(2, log("DorratroLogger.log (sem MAC).log").split("fechada").size - 1)
        assertTrue(tabNoMac.second.contains("porta UDP $newPort aberta"))
        // Files for devices first seen after the change use the new log name.
        assertTrue(log("Bancada.log (11-22-33-44-55-66).log").endsWith(" - novo\r\n"))

        onFx { Main.stageMain.fireEvent(WindowEvent(Main.stageMain, WindowEvent.WINDOW_CLOSE_REQUEST)) }
        val prop = Properties()
        Files.newInputStream(dir.resolve("config.properties")).use { prop.load(it) }
        assertEquals("$newPort", prop.getProperty("UdpPort"))
        assertEquals("Bancada.log", prop.getProperty("LogFileName"))
        assertEquals("0", prop.getProperty("AutoTab"))
        // Tab names are saved as values in the form "MAC -> name".
        assertTrue(prop.values.contains("AA-BB-CC-DD-EE-FF -> bancada"))
        assertEquals(Main.stageMain.width.toString(), prop.getProperty("MainWidth"))
    }
}
