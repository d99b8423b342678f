/*
 * Holds optional upstream proxy settings, which count as enabled only with a type, a non-blank
 * host and a port from 1 to 65535.
 */
package com.fendato.tvpilot.iptv

/** 可选的上游代理 */
data class ProxyConfig(
    val type: ProxyType = ProxyType.NONE,
    val host: String = "",
    val port: Int = 0,
    val username: String = "",
    val password: String = "",
) {
    val enabled: Boolean get() = type != ProxyType.NONE && host.isNotBlank() && port in 1..65535
}
