/*
 * Keeps the application's settings and its per-device log files in one companion object.
 * initObjectAndHandleCommandLineArgs must run before anything else: it creates the two setting
 * structs, loads config.properties from the user home directory, lets the first command-line
 * argument override the UDP port, and replaces blank or out-of-range values with defaults.
 * Settings are stored as strings and turned into numbers or booleans only when a getter is called.
 * showDebugString timestamps a message and passes it to logFileWrite, which opens one append-mode
 * file per MAC on first use. writeProperties saves the window geometry, settings and tab names,
 * then closes every log writer.
 */
package br.com.dorratro.vettilogger.util

import br.com.dorratro.vettilogger.Main
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Properties
import javafx.application.Platform

class AppCfg {
    companion object {
        var endOfApp = false
        /**
         * Validated working settings. This field and param are lateinit, so calling any getter
         * before initObjectAndHandleCommandLineArgs throws UninitializedPropertyAccessException.
         */
        private lateinit var value: AppCfgStruct
        /**
         * Holds only the command-line overrides, which are applied over the values read from the
         * file.
         */
        private lateinit var param: AppCfgStruct

        /**
         * txtList and macList are parallel lists: macList[i] is the MAC whose writer is
         * txtList[i]. Entries are only ever appended, so indexes stay valid.
         */
        private val txtList = ArrayList<PrintWriter>()
        private val macList = ArrayList<String>()
        /**
         * Maps a MAC to its tab label; it is filled from the MACnnn properties and saved back
         * under the same keys.
         */
        private val mapTabName = mutableMapOf<String, String>()

        /**
         * The latest "init" and "open" messages are kept so that every per-MAC file opened later
         * starts with them.
         */
        private var initString: String = ""
        private var openString: String = ""

        fun isEndOfApp(): Boolean {
            return endOfApp
        }

        fun getUdpPort(): Int {
            // toInt succeeds after init because validation leaves a number in the 1024..65534
            // range, but setUdpPort stores any Int without a range check.
            return value.udpPort.toInt()
        }

        fun setUdpPort(port: Int) {
            value.udpPort = port.toString()
        }

        fun getMainLeft(): Double {
            return value.mainLeft.toDouble()
        }

        fun getMainTop(): Double {
            return value.mainTop.toDouble()
        }

        fun getMainWidth(): Double {
            return value.mainWidth.toDouble()
        }

        fun getMainHeight(): Double {
            return value.mainHeight.toDouble()
        }

        fun getLogFileName(): String {
            return value.logFileName
        }

        fun setLogFileName(logFileName: String) {
            value.logFileName = logFileName
        }

        fun getAutoTab(): Boolean {
            // Only the exact string "1" counts as true.
            return value.autoTab == "1"
        }

        fun setAutoTab(newVal: Boolean) {
            value.autoTab = if (newVal) "1" else "0"
        }

        fun getTabName(mac: String): String {
            return mapTabName[mac] ?: mac
        }

        fun setTabName(mac: String, text: String) {
            // 17 is the length of a colon-separated MAC such as "AA:BB:CC:DD:EE:FF", the same
            // width readProperties cuts. A blank label is ignored, so an existing name is kept.
            if (mac.length == 17 && text.isNotBlank()) mapTabName[mac] = text
        }

        /*
            Grava em log um String.
            Devolve o índice do mac na lista macList, ou -1 para "all", "init", "open" ou falha ao abrir o arquivo
         */
        private fun logFileWrite(mac: String, str: String): Int {
            var idx = -1
            // Broadcast messages go to every open log file and are not tied to any MAC index.
            if (mac == "all" || mac == "init" || mac == "open") {
                if (mac == "init") initString = str
                if (mac == "open") openString = str
                for (p in txtList) {
                    p.print(str)
                    p.flush()
                }
                // The UI update is posted to the JavaFX thread. The final true marks a broadcast,
                // and the per-MAC calls below pass false.
                Platform.runLater { Main.controllerMain.showDebug(mac, str, true) }
            } else {
                idx = macList.indexOf(mac)
                if (idx == -1) {
                    try {
                        // With logFileName "DorratroLogger.log" and MAC "AA:BB:CC:DD:EE:FF", the
                        // file is "DorratroLogger.log (AA:BB:CC:DD:EE:FF).log". An empty MAC gets
                        // "(sem MAC)" instead.
                        val fileName = if (mac == "") {
                            "${value.logFileName} (sem MAC).log"
                        } else {
                            "${value.logFileName} ($mac).log"
                        }
                        var p: PrintWriter? = null
                        try {
                            val logPath = Paths.get(Func.selectUserHomeDirectory()).resolve(fileName)
                            // FileWriter is opened in append mode, so a restart adds to the
                            // existing file instead of replacing it.
                            p = PrintWriter(FileWriter(logPath.toString(), true))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // If opening failed, nothing is added and idx stays -1, so the message is
                        // dropped and the next call for this MAC tries to open the file again.
                        if (p != null) {
                            txtList.add(p)
                            macList.add(mac)
                            idx = macList.size - 1
                            // A new file is first given the remembered init and open text. Both
                            // are empty strings until those messages have been logged.
                            txtList[idx].print(initString)
                            txtList[idx].print(openString)
                            txtList[idx].flush()
                            Platform.runLater {
                                Main.controllerMain.showDebug(mac, initString, false)
                                Main.controllerMain.showDebug(mac, openString, false)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (idx != -1) {
                    txtList[idx].print(str)
                    txtList[idx].flush()
                    Platform.runLater { Main.controllerMain.showDebug(mac, str, false) }
                }
            }
            return idx
        }

        fun showDebugString(mac: String, prefix: String, strDebug: String) {
            // The result is the prefix, then the time to the second, then " - ", then the message.
            // No newline is added, so strDebug must carry its own line end.
            val logDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val now = Calendar.getInstance().time
            val str = String.format(
                "%s%s - %s",
                prefix,
                logDateFormat.format(now),
                strDebug
            )
            // The same text goes to standard output and to the log files.
            print(str)
            logFileWrite(mac, str)
        }

        private fun validateStringProperty(str: String, strDefault: String): String {
            return if (str.isBlank()) strDefault else str
        }

        private fun validateIntProperty(str: String, min: Int, max: Int, strDefault: String): String {
            // -1 marks an invalid value. No range used here includes it, so it cannot be confused
            // with a real setting. For example, "70000" for the port falls outside 1024..65534 and
            // gives "5001", and "abc" prints the exception and also gives the default.
            var value = -1
            if (str.isNotBlank()) {
                try {
                    value = str.toInt()
                    if ((value < min) || (value > max)) value = -1
                } catch (e: NumberFormatException) {
                    println(e)
                }
            }
            return if (value == -1) strDefault else value.toString()
        }

        private fun validateDoubleProperty(str: String, min: Double, max: Double, strDefault: String): String {
            // The same -1.0 sentinel is used. toString normalises the text, so "100" is stored as
            // "100.0".
            var value = -1.0
            if (str.isNotBlank()) {
                try {
                    value = str.toDouble()
                    if ((value < min) || (value > max)) value = -1.0
                } catch (e: NumberFormatException) {
                    println(e)
                }
            }
            return if (value == -1.0) strDefault else value.toString()
        }

        fun initObjectAndHandleCommandLineArgs(args: Array<String>) {
            param = AppCfgStruct()
            value = AppCfgStruct()
            endOfApp = false

            // The argument is not checked here. It is applied after readProperties so that it
            // overrides the file, and it is validated together with the other values below.
            if (args.isNotEmpty()) param.udpPort = args[0]

            // This must come after value is created, because readProperties writes straight into
            // it.
            readProperties()
            if (param.udpPort.isNotBlank()) value.udpPort = param.udpPort
            value.mainTop = validateDoubleProperty(value.mainTop, 0.0, 10000.0, "100.0")
            value.mainLeft = validateDoubleProperty(value.mainLeft, 0.0, 10000.0, "100.0")
            value.mainWidth = validateDoubleProperty(value.mainWidth, 0.0, 10000.0, "600.0")
            value.mainHeight = validateDoubleProperty(value.mainHeight, 0.0, 10000.0, "300.0")
            value.udpPort = validateIntProperty(value.udpPort, 1024, 65534, "5001")
            value.logFileName = validateStringProperty(value.logFileName, "DorratroLogger.log")
            value.autoTab = validateIntProperty(value.autoTab, 0, 1, "1")
        }

        fun writeProperties() {
            val prop = Properties()
            var out: OutputStream? = null
            try {
                out = Files.newOutputStream(Paths.get(Func.selectUserHomeDirectory()).resolve("config.properties"))
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                // Geometry is read from the live stage rather than from value, so the window's
                // current position and size are saved. Top maps to y and left maps to x.
                prop.setProperty("MainTop", Main.stageMain.y.toString())
                prop.setProperty("MainLeft", Main.stageMain.x.toString())
                prop.setProperty("MainWidth", Main.stageMain.width.toString())
                prop.setProperty("MainHeight", Main.stageMain.height.toString())
                prop.setProperty("LogFileName", value.logFileName)
                prop.setProperty("UdpPort", value.udpPort)
                prop.setProperty("AutoTab", value.autoTab)
                // Keys are numbered MAC001, MAC002 and so on with no gaps, because readProperties
                // stops at the first missing key. The " -> " separator is four characters, so the
                // label starts at index 21.
                var i = 1
                for ((mac, tabName) in mapTabName) {
                    prop.setProperty("MAC%03d".format(i), "$mac -> $tabName")
                    ++i
                }
                prop.store(out, null)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Every log writer is closed, so this call belongs at shutdown.
            for (p in txtList) p.close()
        }

        private fun readProperties() {
            val prop = Properties()
            var input: InputStream? = null
            try {
                try {
                    val fileName: Path = Paths.get(Func.selectUserHomeDirectory(true)).resolve("config.properties")
                    // On first run an empty file is written. Loading it returns null for every
                    // key, those become "", and validation then supplies the defaults.
                    if (!Files.exists(fileName)) {
                        println("***** config.properties (read) -> Creating default configuration file")
                        Files.newOutputStream(fileName).use {
                            Properties().store(it, "Default configuration")
                        }
                    }
                    input = Files.newInputStream(fileName)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // If the stream could not be opened, input is null and load throws. The outer
                // catch swallows this and leaves the fields blank, so defaults apply.
                prop.load(input)
                value.mainTop = prop.getProperty("MainTop") ?: ""
                value.mainLeft = prop.getProperty("MainLeft") ?: ""
                value.mainWidth = prop.getProperty("MainWidth") ?: ""
                value.mainHeight = prop.getProperty("MainHeight") ?: ""
                value.logFileName = prop.getProperty("LogFileName") ?: ""
                value.udpPort = prop.getProperty("UdpPort") ?: ""
                value.autoTab = prop.getProperty("AutoTab") ?: ""
                // At most 999 entries are read. Reading stops at a missing entry or one shorter
                // than 22 characters, which is a 17-character MAC, a 4-character separator and at
                // least one character of label. For example, "AA:BB:CC:DD:EE:FF -> Lab" gives the
                // MAC "AA:BB:CC:DD:EE:FF" and the label "Lab".
                for (i in 1..999) {
                    val propStr = prop.getProperty("MAC%03d".format(i))
                    if ((propStr == null) || (propStr.length < 22)) break
                    val mac = propStr.substring(0, 17)
                    val tabName = propStr.substring(21)
                    mapTabName[mac] = tabName
                }
            } catch (ignored: Exception) {
            } finally {
                try {
                    input?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Fields hold the raw text read from the file, and conversion to numbers happens in the
         * getters.
         */
        class AppCfgStruct {
            var udpPort: String = ""
            var mainTop: String = ""
            var mainLeft: String = ""
            var mainWidth: String = ""
            var mainHeight: String = ""
            var logFileName: String = ""
            var autoTab: String = ""
        }
    }
}
