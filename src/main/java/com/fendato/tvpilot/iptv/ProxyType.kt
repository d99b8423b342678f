/*
 * Proxy kinds, stored by name; buildClient maps SOCKS5 to SOCKS and the rest to HTTP.
 */
package com.fendato.tvpilot.iptv

enum class ProxyType { NONE, HTTP, SOCKS5 }
