package com.melvovan.privatefinance.sync

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * The backup goes only to the local network: HTTPS to a private-range or loopback address, to
 * localhost, or to a .local name. The host is judged as written; no DNS lookup is made.
 */
object WebDavSafety {
    fun requireAllowed(url: String) {
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        require(uri?.scheme.equals("https", ignoreCase = true)) { "只接受 HTTPS 地址" }
        val host = uri?.host?.lowercase()?.removeSurrounding("[", "]")?.trimEnd('.')
        require(!host.isNullOrEmpty() && isLocal(host)) { "只接受局域网、.local 或本机 HTTPS 地址，不会连公网" }
    }

    private fun isLocal(host: String): Boolean {
        if (host == "localhost" || host.endsWith(".local")) return true
        val v4 = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})").matchEntire(host)
        if (v4 != null) {
            val (a, b) = v4.groupValues.drop(1).map(String::toInt).also { parts -> if (parts.any { it > 255 }) return false }
            return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
        }
        // A literal IPv6 address is parsed without a lookup: loopback, link-local or unique local.
        if (':' !in host || !host.all { it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' }) return false
        val v6 = runCatching { InetAddress.getByName(host) as? Inet6Address }.getOrNull() ?: return false
        return v6.isLoopbackAddress || v6.isLinkLocalAddress || (v6.address[0].toInt() and 0xfe) == 0xfc
    }
}
