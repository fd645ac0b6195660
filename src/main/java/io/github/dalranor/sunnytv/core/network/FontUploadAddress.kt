/*
 * Finds an IPv4 site-local address to serve font uploads. It prefers the active network's link
 * addresses, then scans interfaces that are up, not loopback and not virtual. It returns null if
 * none match or enumeration throws.
 */
package io.github.dalranor.sunnytv.core.network

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

fun fontUploadAddress(context: Context): InetAddress? {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val preferred = manager?.activeNetwork
        ?.let(manager::getLinkProperties)
        ?.linkAddresses
        ?.map { it.address }
        ?.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
    if (preferred != null) return preferred

    return runCatching {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("eth")) 0 else 1 }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress && !it.isLoopbackAddress }
    }.getOrNull()
}
