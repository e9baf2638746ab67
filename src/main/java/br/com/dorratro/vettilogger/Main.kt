/*
 * Serves as the JavaFX entry point for DorratroLogger. It prints a version banner, lets AppCfg
 * handle the command-line arguments, sets the macOS taskbar icon, and loads Main.fxml with a pt-BR
 * string bundle. It then starts the UDP receiver thread and sizes the window from AppCfg values.
 * The window's shown and close events go to the controller, and the companion object exposes the
 * controller, the UDP thread and the stage as globals for other classes.
 */
package br.com.dorratro.vettilogger

import br.com.dorratro.vettilogger.comm.UdpCom
import br.com.dorratro.vettilogger.controller.ControllerMain
import br.com.dorratro.vettilogger.util.AppCfg
import br.com.dorratro.vettilogger.util.BuildConfig
import br.com.dorratro.vettilogger.util.Func
import java.net.URL
import java.util.Locale
import java.util.ResourceBundle
import javafx.application.Application
import javafx.event.EventHandler
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.stage.Stage
import javax.swing.ImageIcon
import java.awt.Taskbar

class Main : Application() {
    override fun start(primaryStage: Stage) {

        val args = parameters.raw.toTypedArray()
        Func.checkOperatingSystem()
        val strVersion = BuildConfig.getFormattedVersion()
        println("\r\n")
        println("************** DorratroLogger $strVersion **************")
        println("***************************************************\r\n")
        Func.getJavaVersion()

        // Runs before the stage geometry reads further down, which take their values from AppCfg.
        AppCfg.initObjectAndHandleCommandLineArgs(args)

        // Take care of showing the correct icon on the task bar
        if (Func.isMac) {
            // checkNotNull throws IllegalStateException if the icon resource is missing, which
            // aborts start on macOS.
            val url = checkNotNull(javaClass.getResource("/br/com/dorratro/vettilogger/res/DorratroLogger.png"))
            val image = ImageIcon(url).image
            Taskbar.getTaskbar().iconImage = image
        }

        stageMain = primaryStage
        val loader = FXMLLoader()
        // The UI strings always load from the pt-BR bundle, whatever the system locale is.
        val locale = Locale.Builder().setLanguage("pt").setRegion("BR").build()
        loader.resources = ResourceBundle.getBundle("br/com/dorratro/vettilogger/res/strings", locale)
        loader.location = javaClass.getResource("/br/com/dorratro/vettilogger/view/Main.fxml")
        val root = loader.load<Parent>()
        // getController only returns the controller after load has parsed the FXML.
        controllerMain = loader.getController()
        // The thread starts idle: it receives nothing until connect is called.
        udpCom = UdpCom()
        udpCom.start()
        val urlLogo: URL? = javaClass.getResource("/br/com/dorratro/vettilogger/res/DorratroLogo.png")
        val strLogo = if (urlLogo == null) "" else urlLogo.toString()
        val imgLogo = Image(strLogo)
        stageMain.title = "DorratroLogger $strVersion"
        stageMain.icons.add(imgLogo)
        stageMain.scene = Scene(root)
        stageMain.minWidth = 800.0
        stageMain.minHeight = 400.0
        stageMain.x = AppCfg.getMainLeft()
        stageMain.y = AppCfg.getMainTop()
        stageMain.width = AppCfg.getMainWidth()
        stageMain.height = AppCfg.getMainHeight()
        // shownEvent runs after the window is on screen, and closeEvent runs when the user asks to
        // close it.
        stageMain.onShown = EventHandler { controllerMain.shownEvent() }
        stageMain.onCloseRequest = EventHandler { controllerMain.closeEvent() }
        stageMain.show()
    }

    companion object {
        /**
         * These are lateinit, so reading them before start assigns them throws
         * UninitializedPropertyAccessException.
         */
        lateinit var controllerMain: ControllerMain
        lateinit var udpCom: UdpCom
        lateinit var stageMain: Stage
    }
}

fun main(args: Array<String>) {
    // launch blocks until the application exits, creating Main and calling start on the JavaFX
    // thread.
    Application.launch(Main::class.java, *args)
}
