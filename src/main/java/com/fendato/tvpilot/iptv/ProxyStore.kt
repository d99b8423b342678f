/*
 * Keeps proxy settings in SharedPreferences, mirrors them in a StateFlow, and hands out
 * OkHttpClient instances built from them. init must run first to load stored values. Before that,
 * current() returns a default ProxyConfig and save only updates memory. client() caches one client
 * for each mix of config, timeouts and proxy choice, and save() clears that cache so later calls
 * rebuild with the new settings. clientForSource takes the proxy choice from a fixed set of source
 * names that always go direct.
 */
package com.fendato.tvpilot.iptv

import android.content.Context
import android.content.SharedPreferences

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * 全局代理配置（SharedPreferences 持久化 + 内存缓存）。
 *
 * 提供 [config] StateFlow 供 Compose 观察，[save] 写入并失效所有缓存 OkHttpClient，
 * [client] 按当前配置返回带代理的 OkHttpClient 实例（基于缓存），[clientForSource]
 * 按数据源选择是否走代理。
 */
object ProxyStore {

    private const val PREFS = "tvpilot_proxy"
    private const val KEY_TYPE = "type"
    private const val KEY_HOST = "host"
    private const val KEY_PORT = "port"
    private const val KEY_USER = "username"
    private const val KEY_PASS = "password"

    /**
     * Volatile so that the reference set by init on one thread is seen by callers on other
     * threads.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private val _config = MutableStateFlow(ProxyConfig())
    val config: StateFlow<ProxyConfig> = _config.asStateFlow()

    // 缓存的 OkHttpClient（按代理配置 + 超时参数缓存，save 时失效）
    private data class ClientKey(
        val config: ProxyConfig,
        val connectTimeoutSec: Long,
        val readTimeoutSec: Long,
        val callTimeoutSec: Long,
        val useProxy: Boolean,
    )
    /**
     * The key holds the whole config, so a changed config gives a new key and never reuses a
     * client built for the old one.
     */
    private val clients = ConcurrentHashMap<ClientKey, OkHttpClient>()

    /** 强制直连（不走代理）的数据源 */
    private val DIRECT_SOURCES = setOf("ivi", "cn", "fmhd", "fmv6", "fmitv", "guovin", "relay")

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Replaces the default flow value with the stored settings.
        _config.value = load()
    }

    fun current(): ProxyConfig = _config.value

    fun save(config: ProxyConfig) {
        // If init has not run, the ?. chain writes nothing, but the in-memory value below is still
        // updated.
        prefs?.edit()
            ?.putString(KEY_TYPE, config.type.name)
            ?.putString(KEY_HOST, config.host)
            ?.putInt(KEY_PORT, config.port)
            ?.putString(KEY_USER, config.username)
            ?.putString(KEY_PASS, config.password)
            ?.apply()
        _config.value = config
        // Clearing after the flow update means clients built from now on read the new config, and
        // cached ones for the old config are dropped.
        clients.clear()
    }

    private fun load(): ProxyConfig {
        val p = prefs ?: return ProxyConfig()
        // An unknown or missing stored type name falls back to NONE through runCatching. Missing
        // strings become empty and a missing port becomes 0.
        return ProxyConfig(
            type = runCatching { ProxyType.valueOf(p.getString(KEY_TYPE, ProxyType.NONE.name) ?: ProxyType.NONE.name) }
                .getOrDefault(ProxyType.NONE),
            host = p.getString(KEY_HOST, "") ?: "",
            port = p.getInt(KEY_PORT, 0),
            username = p.getString(KEY_USER, "") ?: "",
            password = p.getString(KEY_PASS, "") ?: "",
        )
    }

    /** 判断指定数据源是否应走代理（直连列表中的数据源不走代理） */
    fun shouldUseProxy(source: String): Boolean = source !in DIRECT_SOURCES

    /**
     * 构建 / 返回带代理的 OkHttpClient（按超时参数缓存）。
     * @param useProxy false 时在代理启用的情况下强制直连
     */
    fun client(
        connectTimeoutSec: Long,
        readTimeoutSec: Long,
        callTimeoutSec: Long = 0,
        useProxy: Boolean = true,
    ): OkHttpClient {
        // The config is read once, so the key and the built client use the same snapshot.
        val cfg = current()
        val key = ClientKey(cfg, connectTimeoutSec, readTimeoutSec, callTimeoutSec, useProxy)
        // getOrPut builds only when the key is absent. For example, two calls with (10, 30)
        // seconds share one client, while (10, 60) builds another.
        return clients.getOrPut(key) { buildClient(cfg, connectTimeoutSec, readTimeoutSec, callTimeoutSec, useProxy) }
    }

    /** 按数据源选择是否走代理 */
    fun clientForSource(
        source: String,
        connectTimeoutSec: Long,
        readTimeoutSec: Long,
        callTimeoutSec: Long = 0,
    ): OkHttpClient = client(connectTimeoutSec, readTimeoutSec, callTimeoutSec, shouldUseProxy(source))

    private fun buildClient(
        cfg: ProxyConfig,
        connectTimeoutSec: Long,
        readTimeoutSec: Long,
        callTimeoutSec: Long,
        useProxy: Boolean,
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
        // A callTimeoutSec of 0 or less leaves OkHttp's call timeout at its default.
        if (callTimeoutSec > 0) {
            builder.callTimeout(callTimeoutSec, TimeUnit.SECONDS)
        }
        // When cfg.enabled is false neither branch runs, so the builder keeps OkHttp's default
        // proxy handling.
        if (cfg.enabled) {
            if (useProxy) {
                // Every type other than SOCKS5 maps to an HTTP proxy.
                val type = if (cfg.type == ProxyType.SOCKS5) Proxy.Type.SOCKS else Proxy.Type.HTTP
                // The host is trimmed so stray whitespace does not end up in the address.
                val proxy = Proxy(type, InetSocketAddress(cfg.host.trim(), cfg.port))
                builder.proxySelector(BypassProxySelector(proxy))
                if (cfg.username.isNotBlank()) {
                    // The Basic credential is encoded once per client and reused for every
                    // challenge.
                    val credential = Credentials.basic(cfg.username, cfg.password)
                    // 已带凭据仍被拒绝时不再重试
                    builder.proxyAuthenticator { _, response ->
                        if (response.request.header("Proxy-Authorization") != null) null
                        else response.request.newBuilder().header("Proxy-Authorization", credential).build()
                    }
                }
            } else {
                // 强制直连，不走代理
                builder.proxy(Proxy.NO_PROXY)
            }
        }
        return builder.build()
    }
}
