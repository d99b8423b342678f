/*
 * Answers each route query with a single-entry list and keeps no state, so reporting a failed
 * connection changes nothing.
 */
package com.fendato.tvpilot.iptv

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * 国内域名 `.cn`（以及 `cn` 本身）走直连，不走代理；
 * 其余域名一律使用传入的 [proxy]。
 */
class BypassProxySelector(private val proxy: Proxy) : ProxySelector() {

    override fun select(uri: URI?): List<Proxy> {
        // A null URI or host falls through to the proxy, and lowercasing lets "TV.CN" bypass it.
        val host = uri?.host?.lowercase()
        if (host == "cn" || host?.endsWith(".cn") == true) {
            return listOf(Proxy.NO_PROXY)
        }
        return listOf(proxy)
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
}
