/*
 * Loads version metadata once from a classpath properties resource when the object is first used,
 * then serves each value through getters that fall back to defaults when a key or the whole file
 * is missing. Load errors are only printed to standard error, leaving the properties empty.
 */
package br.com.dorratro.vettilogger.util

import java.util.Properties

object BuildConfig {
    private val properties = Properties()

    init {
        try {
            val inputStream = BuildConfig::class.java.getResourceAsStream("/br/com/dorratro/vettilogger/version.properties")
            if (inputStream != null) {
                properties.load(inputStream)
                inputStream.close()
            } else {
                System.err.println("Could not find the version.properties file")
            }
        } catch (e: Exception) {
            System.err.println("Error loading version properties: ${e.message}")
        }
    }

    val version: String get() = properties.getProperty("version", "unknown")
    val versionMajor: String get() = properties.getProperty("version.major", "0")
    val versionMinor: String get() = properties.getProperty("version.minor", "0")
    val versionPatch: String get() = properties.getProperty("version.patch", "0")
    /**
     * A non-numeric stored value makes toLong throw here.
     */
    val buildTimestamp: Long get() = properties.getProperty("build.timestamp", "0").toLong()

    fun getFormattedVersion(): String {
        // Each part is zero-padded to two digits, so major 1, minor 4, patch 12 gives "v01.04.12".
        return "v%02d.%02d.%02d".format(
            versionMajor.toInt(),
            versionMinor.toInt(),
            versionPatch.toInt()
        )
    }
}
