/*
 * Inspects the device's network interfaces for local addresses and probes a remote address for
 * reachability. Both lookups scan every interface and return the first matching address, or null
 * when none matches or enumeration throws SocketException. Both tests start a new thread and
 * report only through the callback, so it runs off the caller's thread and receives false for any
 * exception.
 */
package com.github.cytavel.utils

import android.util.Log
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import kotlin.concurrent.thread

class IPUtil {
    var TAG = "IP address"

    fun getLocalIpAddress(): String? {
        try {
            val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (enumNetworkInterfaces.hasMoreElements()) {
                val networkInterface = enumNetworkInterfaces.nextElement()
                val enumInetAddress = networkInterface.inetAddresses
                while (enumInetAddress.hasMoreElements()) {
                    val net = enumInetAddress.nextElement()
                    // Takes the first address that is not loopback and is link-local, in interface
                    // enumeration order.
                    if (!net.isLoopbackAddress && net.isLinkLocalAddress) {
                        val ip = net.hostAddress
                        Log.i(TAG, "***** IP=$ip")
                        return ip
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.e(TAG, ex.toString())
        }

        return null
    }

    fun GetIPV6Address(HostName: String): InetAddress? {
        return try {
            val enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (enumNetworkInterfaces.hasMoreElements()) {
                val networkInterface = enumNetworkInterfaces.nextElement()
                val enumInetAddress = networkInterface.inetAddresses
                while (enumInetAddress.hasMoreElements()) {
                    val net = enumInetAddress.nextElement()
                    // Exact class comparison, so only addresses whose runtime class is
                    // Inet6Address match; both operands of the infix and are always evaluated.
                    if (!net.isLoopbackAddress and Inet6Address::class.java.equals(net.javaClass)) {
                        return net
                    }
                }
            }
            null
        } catch (ex: SocketException) {
            Log.e(TAG, ex.toString())
            null
        }
    }

    fun TestNetworkWithPing(inet: InetAddress, Checkcallback: (Boolean) -> Unit) {
        thread {
            try {
                // Waits up to 5000 ms; isReachable may use ICMP or a TCP echo attempt depending on
                // privileges.
                if (inet.isReachable(5000)) {
                    Checkcallback(true)
                } else {
                    Checkcallback(false)
                }
            } catch (ex: Exception) {
                Checkcallback(false)
            }
        }
    }

    fun TestNetworkWithPort(inet: InetAddress, Port: Int, Checkcallback: (Boolean) -> Unit) {
        thread {
            try {
                // Opening the socket connects at once, so an unreachable host or closed port
                // throws here and reports false through the catch.
                val t_socket = Socket(inet, Port)
                val writer = PrintWriter(BufferedWriter(OutputStreamWriter(t_socket.getOutputStream())), true)

                // The socket is closed on both branches before the callback runs.
                if (writer.checkError()) {
                    t_socket.close()
                    Checkcallback(false)

                } else {
                    t_socket.close()
                    Checkcallback(true)
                }

            } catch (ex: Exception) {
                Checkcallback(false)
            }
        }
    }
}
