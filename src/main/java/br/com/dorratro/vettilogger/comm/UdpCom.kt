/*
 * Receives UDP datagrams on a background thread and forwards each one as a text line to
 * AppCfg.showDebugString. connect stores the port and raises flagEnabled, and closeConnection
 * lowers it. On its next 10 ms poll, run opens a non-blocking, broadcast-enabled DatagramChannel,
 * binds it and reads datagrams until the flag drops or AppCfg reports the end of the app. Each
 * message is decoded as UTF-8, any "MAC => " prefix is stripped off and passed separately, and the
 * sender address is prepended.
 */
package br.com.dorratro.vettilogger.comm

import br.com.dorratro.vettilogger.util.AppCfg
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class UdpCom : Thread() {
    /**
     * Stays at 5001 until connect supplies another port.
     */
    private var udpPort: Int = 5001
    /**
     * Only connect assigns this, and it does so before raising flagEnabled, so run never binds it
     * uninitialized.
     */
    private lateinit var addrPwc: InetSocketAddress
    private lateinit var udpChannel: DatagramChannel
    private var flagEnabled: Boolean = false

    /**
     * Opens no socket itself; the run loop does the binding once it sees the flag.
     */
    fun connect(port: Int) {
        udpPort = port
        addrPwc = InetSocketAddress(udpPort)
        val strText = "********************* - DorratroLogger: porta UDP $udpPort aberta\r\n\r\n"
        AppCfg.showDebugString("open", "\r\n", strText)
        flagEnabled = true
    }

    fun closeConnection() {
        val strText = "********************* - DorratroLogger: porta UDP $udpPort fechada\r\n\r\n"
        AppCfg.showDebugString("all", "\r\n", strText)
        flagEnabled = false
    }

    override fun run() {
        println("***** UDP thread start")

        do {
            if (flagEnabled) {
                try {
                    udpChannel = DatagramChannel.open()
                    udpChannel.socket().broadcast = true
                    // In non-blocking mode receive returns null at once when no datagram is
                    // waiting, so the loop can keep rechecking the flags.
                    udpChannel.configureBlocking(false)
                    try {
                        udpChannel.socket().bind(addrPwc)
                        // A datagram longer than 1500 bytes has its remainder silently discarded
                        // by receive.
                        val buffer = ByteBuffer.allocate(1500)
                        buffer.clear()
                        do {
                            val socketAddress: SocketAddress? = udpChannel.receive(buffer)
                            if (socketAddress != null) {
                                if (buffer.hasArray()) {
                                    // After receive, position equals the number of bytes written,
                                    // so only the received bytes are decoded.
                                    val str = String(buffer.array(), 0, buffer.position(), Charsets.UTF_8)
                                    // check if the string starts with a MAC address prefix in this format:
                                    // "00-00-00-00-00-00 => "
                                    var strMac = ""
                                    var strTemp = str
                                    // Example: "0A-1B-2C-3D-4E-5F => hello" yields strMac
                                    // "0A-1B-2C-3D-4E-5F" and strTemp "hello"; without that
                                    // prefix, strMac stays empty and the whole text is kept.
                                    if (strTemp.length >= 21 &&
                                        Character.digit(strTemp[0], 16) != -1 &&
                                        Character.digit(strTemp[1], 16) != -1 &&
                                        strTemp[2] == '-' &&
                                        Character.digit(strTemp[3], 16) != -1 &&
                                        Character.digit(strTemp[4], 16) != -1 &&
                                        strTemp[5] == '-' &&
                                        Character.digit(strTemp[6], 16) != -1 &&
                                        Character.digit(strTemp[7], 16) != -1 &&
                                        strTemp[8] == '-' &&
                                        Character.digit(strTemp[9], 16) != -1 &&
                                        Character.digit(strTemp[10], 16) != -1 &&
                                        strTemp[11] == '-' &&
                                        Character.digit(strTemp[12], 16) != -1 &&
                                        Character.digit(strTemp[13], 16) != -1 &&
                                        strTemp[14] == '-' &&
                                        Character.digit(strTemp[15], 16) != -1 &&
                                        Character.digit(strTemp[16], 16) != -1 &&
                                        strTemp[17] == ' ' &&
                                        strTemp[18] == '=' &&
                                        strTemp[19] == '>' &&
                                        strTemp[20] == ' '
                                    ) {
                                        strMac = strTemp.substring(0, 17)
                                        strTemp = strTemp.substring(21)
                                    }
                                    val remoteAddress = socketAddress.toString().substring(1) // gets and removes the slash
                                    val strMsg = String.format("%21s - %s", remoteAddress, strTemp)
                                    AppCfg.showDebugString(strMac, "", strMsg)
                                }
                            }
                            // Resets position so the next datagram is written from the start of
                            // the buffer.
                            buffer.clear()
                            sleep(10)
                        } while (!AppCfg.isEndOfApp() && flagEnabled)
                    } catch (e: SocketException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    udpChannel.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Runs after the inner loop ends or fails while still enabled, and drops the flag so
            // the outer loop goes back to idling.
            if (flagEnabled) closeConnection()
            sleep(10)
        } while (!AppCfg.isEndOfApp())

        println("***** UDP thread end")
    }
}
