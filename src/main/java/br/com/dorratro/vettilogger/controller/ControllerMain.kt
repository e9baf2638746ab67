/*
 * Connects the window's controls to AppCfg and Main.udpCom, and routes logged text into one
 * read-only tab per MAC. showDebug looks up a tab by the MAC stored in its userData and creates it
 * the first time, so tabs appear in the order devices are first seen. Tab titles come from
 * tabTitle, which onTabName calls again after storing a new name. shownEvent loads the settings
 * into the fields and opens the port, each handler writes one edit back to AppCfg, and closeEvent
 * saves them.
 */
package br.com.dorratro.vettilogger.controller

import br.com.dorratro.vettilogger.Main
import br.com.dorratro.vettilogger.util.AppCfg
import br.com.dorratro.vettilogger.util.BuildConfig
import br.com.dorratro.vettilogger.util.Func
import javafx.fxml.FXML
import javafx.scene.control.CheckBox
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton

class ControllerMain {
    @FXML private lateinit var tabPane: TabPane
    @FXML private lateinit var textUdpPort: TextField
    @FXML private lateinit var toggleUdpPort: ToggleButton
    @FXML private lateinit var textLogFileName: TextField
    @FXML private lateinit var checkAutoTab: CheckBox
    @FXML private lateinit var textTabName: TextField

    /*
        Mostra um String na aba do mac (criada na primeira vez), ou em todas as abas quando all é true
     */
    fun showDebug(mac: String, str: String, all: Boolean) {
        // With all set, the text goes to every existing tab and the method returns without
        // creating or selecting a tab, so nothing is shown if no tab exists yet.
        if (all) {
            // The cast holds because every tab is created below with a TextArea as its content.
            for (tab in tabPane.tabs) (tab.content as TextArea).appendText(str)
            return
        }
        var tab = tabPane.tabs.find { it.userData == mac }
        if (tab == null) {
            tab = Tab(tabTitle(mac), TextArea().apply { isEditable = false })
            tab.userData = mac
            tabPane.tabs.add(tab)
        }
        (tab.content as TextArea).appendText(str)
        // Each message to a device's tab brings that tab to the front while auto tab is on.
        if (AppCfg.getAutoTab()) tabPane.selectionModel.select(tab)
    }

    private fun tabTitle(mac: String): String {
        // An empty MAC always gets the fixed title "sem MAC", so any name stored for it never
        // shows.
        return if (mac == "") "sem MAC" else AppCfg.getTabName(mac)
    }

    fun shownEvent() {
        textUdpPort.text = AppCfg.getUdpPort().toString()
        textLogFileName.text = AppCfg.getLogFileName()
        checkAutoTab.isSelected = AppCfg.getAutoTab()
        // The toggle is set to match the connect call at the end of this method.
        toggleUdpPort.isSelected = true
        val strText = "********************* - DorratroLogger ${BuildConfig.getFormattedVersion()}\r\n"
        // The version line is sent before the port is opened, so it comes before the port line in
        // the output.
        AppCfg.showDebugString("init", "\r\n", strText)
        Main.udpCom.connect(AppCfg.getUdpPort())
    }

    fun closeEvent() {
        AppCfg.writeProperties()
        AppCfg.endOfApp = true
    }

    @FXML
    private fun onUdpPort() {
        if (toggleUdpPort.isSelected) {
            // The typed text, the bounds 1024 and 65534 and the current port go to convertToInt,
            // and the result is stored and written back to the field, so the field shows the port
            // actually used.
            val port = Func.convertToInt(textUdpPort.text, 1024, 65534, AppCfg.getUdpPort())
            AppCfg.setUdpPort(port)
            textUdpPort.text = port.toString()
            Main.udpCom.connect(port)
        } else {
            Main.udpCom.closeConnection()
        }
    }

    @FXML
    private fun onLogFileName() {
        AppCfg.setLogFileName(textLogFileName.text)
    }

    @FXML
    private fun onAutoTab() {
        AppCfg.setAutoTab(checkAutoTab.isSelected)
    }

    @FXML
    private fun onTabName() {
        val tab = tabPane.selectionModel.selectedItem ?: return
        // The cast relies on showDebug storing the MAC string as each tab's userData.
        val mac = tab.userData as String
        AppCfg.setTabName(mac, textTabName.text)
        tab.text = tabTitle(mac)
    }
}
