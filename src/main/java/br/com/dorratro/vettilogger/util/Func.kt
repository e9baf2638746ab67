/*
 * Static helpers for detecting the operating system, parsing bounded integers, printing JVM
 * details and preparing a per-user working folder. The four OS flags stay false until
 * checkOperatingSystem runs, so it must be called before they are read. selectUserHomeDirectory
 * relies on getUserHomeDirectory to create the folder and then points the "user.dir" property at
 * it.
 */
package br.com.dorratro.vettilogger.util

import java.io.File

class Func {
    companion object{
        var isWindows: Boolean = false
        var isUnix: Boolean = false
        var isMac: Boolean = false
        var isSolaris: Boolean = false

        fun checkOperatingSystem() {
            val osName = System.getProperty("os.name").lowercase()

            isWindows = osName.indexOf("win") >= 0
            isMac = osName.indexOf("mac") >= 0
            // Matching is by substring of the lowercased name, so "linux" sets only isUnix, and a
            // name matching none of these leaves every flag false.
            isUnix = osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") >= 0
            isSolaris = osName.indexOf("sunos") >= 0
        }

        fun convertToInt(str: String, min: Int, max: Int, defaultInt: Int): Int {
            var auxInt: Int = defaultInt
            try {
                auxInt = Integer.parseInt(str)
                // Bounds are inclusive: with min 0, max 10, "10" returns 10, while "15" or
                // unparseable text like "abc" returns defaultInt.
                if (auxInt < min || auxInt > max) {
                    auxInt = defaultInt
                }
            } catch (e: NumberFormatException) {
                println("Func.convertToInt() -> erro na conversão para inteiro (\"$str\")")
            }
            return auxInt
        }

        fun getJavaVersion() {
            // Versão do Java
            val javaVersion = System.getProperty("java.version")
            val javaVendor = System.getProperty("java.vendor")
            val jvmName = System.getProperty("java.vm.name")

            println("Java Version: $javaVersion")
            println("Java Vendor: $javaVendor")
            println("Java VM Name: $jvmName")
            println()
        }

        fun getUserHomeDirectory(): String {

            val hDir = File(System.getProperty("user.home") + "/DorratroLogger")

            if (!hDir.exists())
                // mkdirs also creates any missing parent folders.
                hDir.mkdirs()

            return hDir.absolutePath
        }

        fun selectUserHomeDirectory(showDebug: Boolean = false): String {
            val hDir = getUserHomeDirectory()

            val cur = System.getProperty("user.dir")

            if(showDebug)
                println("Current working directory: $cur")

            // Alterando o diretório de trabalho
            System.setProperty("user.dir", hDir)

            // The returned path is read back from the property after it was set.
            val new = System.getProperty("user.dir")
            if(showDebug)
                println("New working directory....: $new")
            if(showDebug)
                println()

            return new
        }
    }
}
