/*
 * Scans the device's network interfaces to report an IPv4 address or a named interface's MAC
 * address. Both lookups go through interfaces(), which turns an enumeration failure or a null
 * result into an empty list; the caller then finds nothing and returns empty text.
 */
package com.welvavex.goku.util

import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/**
 * Reads this device's network addresses from its network interfaces.
 */
object Network {
    private val _TAG = Network::class.java.simpleName

    private fun interfaces(): List<NetworkInterface> {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        } catch (e: SocketException) {
            Log.e(_TAG, e.toString())
            emptyList()
        }
    }

    /**
     * The first non-loopback IPv4 address of an interface that is up, or empty when there is none.
     */
    fun getIPAddress(useIPv4: Boolean): String {
        for (networkInterface in interfaces()) {
            try {
                // isUp and isLoopback can throw SocketException; such an interface is skipped and
                // the search goes on.
                if (!networkInterface.isUp || networkInterface.isLoopback)
                    continue
            } catch (e: SocketException) {
                continue
            }
            for (address in networkInterface.inetAddresses.toList()) {
                // With useIPv4 false no address matches, so the result is always empty text.
                if (useIPv4 && address is Inet4Address && !address.isLoopbackAddress)
                    // A null hostAddress moves on to the next address instead of returning.
                    return address.hostAddress ?: continue
            }
        }
        return ""
    }

    /**
     * The hardware address of the named interface (any case) as "AA:BB:CC:DD:EE:FF", or empty when
     * it has none.
     */
    fun getMACAddress(interfaceName: String): String {
        for (networkInterface in interfaces()) {
            if (!networkInterface.name.equals(interfaceName, true))
                continue
            val mac = try {
                networkInterface.hardwareAddress
            } catch (e: SocketException) {
                null
            }
            if (mac == null || mac.isEmpty())
                continue
            // Each byte becomes two uppercase hex digits. %02X formats a Byte as unsigned, so -1
            // gives FF.
            return mac.joinToString(":") { String.format("%02X", it) }
        }
        return ""
    }
}
