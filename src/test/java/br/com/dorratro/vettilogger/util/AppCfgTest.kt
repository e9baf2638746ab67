/*
 * Checks how AppCfg reads the config file and the command-line port. Each start call points
 * user.home at a fresh temporary folder, writes the config text there and initializes AppCfg
 * again, so a second call in one test replaces the earlier settings.
 */
package br.com.dorratro.vettilogger.util

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppCfgTest {
    @TempDir
    lateinit var home: Path

    private fun start(config: String, vararg args: String) {
        System.setProperty("user.home", home.toString())
        Files.createDirectories(home.resolve("DorratroLogger"))
        Files.writeString(home.resolve("DorratroLogger/config.properties"), config)
        AppCfg.initObjectAndHandleCommandLineArgs(arrayOf(*args))
    }

    @Test
    fun `config is read back and a port argument wins over it`() {
        start("UdpPort=6000\nAutoTab=0\nMainWidth=900.0\nMAC001=00-11-22-33-44-55 -> bancada\n")
        assertEquals(6000, AppCfg.getUdpPort())
        assertEquals(false, AppCfg.getAutoTab())
        assertEquals(900.0, AppCfg.getMainWidth())
        assertEquals("bancada", AppCfg.getTabName("00-11-22-33-44-55"))
        // A valid port argument takes precedence over the configured 6000.
        start("UdpPort=6000\n", "6001")
        assertEquals(6001, AppCfg.getUdpPort())
    }

    @Test
    fun `invalid values fall back to the defaults`() {
        // Each line is invalid in its own way: text for a number, an out-of-range flag, a negative
        // width and a blank file name.
        start("UdpPort=abc\nAutoTab=5\nMainWidth=-3\nLogFileName= \n")
        assertEquals(5001, AppCfg.getUdpPort())
        assertTrue(AppCfg.getAutoTab())
        assertEquals(600.0, AppCfg.getMainWidth())
        assertEquals("DorratroLogger.log", AppCfg.getLogFileName())
        // An invalid argument gives the default 5001, not the configured 6000.
        start("UdpPort=6000\n", "80")
        assertEquals(5001, AppCfg.getUdpPort())
    }
}
