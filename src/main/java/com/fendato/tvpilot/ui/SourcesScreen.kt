/*
 * Shows the settings screen as one lazy column: a back button, the custom sources with open,
 * refresh and delete actions, a form for adding a source, a proxy form and the version. Source
 * actions go to the view model with callbacks that return an error string or null. One notice line
 * shows the outcome of adding, refreshing or saving the proxy. The proxy form copies the saved
 * ProxyConfig into local fields, and only the save button builds a new ProxyConfig from them.
 */
package com.fendato.tvpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fendato.tvpilot.iptv.ProxyConfig
import com.fendato.tvpilot.iptv.ProxyType
import com.fendato.tvpilot.ui.theme.TVPilotColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 直播源设置：自定义订阅、代理和版本号。 */
@Composable
fun SourcesScreen(viewModel: TVPilotViewModel, appVersionName: String) {
    // Both flows are read through delegates, so every emission recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    val proxy by viewModel.proxyConfig.collectAsState()
    // Name and URL of the source being added. They are cleared only after a successful add.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // 添加、刷新或保存后的提示（错误文字或成功提示）
    var notice by remember { mutableStateOf<String?>(null) }
    // remember(proxy) throws away local edits and reseeds every proxy field whenever the saved
    // config changes, for example after saveProxy takes effect.
    var proxyType by remember(proxy) { mutableStateOf(proxy.type) }
    var proxyHost by remember(proxy) { mutableStateOf(proxy.host) }
    // A port of 0 or less counts as unset and shows an empty field; 1080 shows "1080".
    var proxyPort by remember(proxy) { mutableStateOf(if (proxy.port > 0) proxy.port.toString() else "") }
    var proxyUser by remember(proxy) { mutableStateOf(proxy.username) }
    var proxyPass by remember(proxy) { mutableStateOf(proxy.password) }
    // The formatter is built once per screen entry, uses the device locale and is shared by every
    // source row.
    val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = viewModel::pop, modifier = Modifier.tvFocusBorder(shape = CircleShape)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                Text("直播源设置", color = TVPilotColors.onSurface, style = MaterialTheme.typography.titleLarge)
            }
        }
        item { Text("自定义源", color = TVPilotColors.primary, style = MaterialTheme.typography.titleMedium) }
        // The placeholder shows only while no custom source exists.
        if (state.sources.isEmpty()) {
            item { Text("还没有自定义源", color = TVPilotColors.onSurfaceSecondary) }
        }
        items(state.sources) { src ->
            Column(Modifier.fillMaxWidth()) {
                Text(src.name, color = TVPilotColors.onSurface)
                Text(src.url, color = TVPilotColors.onSurfaceSecondary, style = MaterialTheme.typography.bodySmall)
                // lastSyncAt is taken as milliseconds since the epoch by Date(long); null shows
                // 未同步.
                Text(
                    "${src.channelCount} 个频道 · " + (src.lastSyncAt?.let { "上次同步 ${timeFormat.format(Date(it))}" } ?: "未同步"),
                    color = TVPilotColors.onSurfaceTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    // Opening selects the source and pops back to home, where its custom tab is
                    // shown.
                    TextButton(onClick = { viewModel.selectCustomSource(src); viewModel.pop() }, modifier = Modifier.tvFocusBorder()) { Text("打开") }
                    // A null error means success and shows the source name with 已刷新. Otherwise the
                    // error text is shown.
                    TextButton(onClick = { viewModel.refreshSource(src) { err -> notice = err ?: "${src.name} 已刷新" } }, modifier = Modifier.tvFocusBorder()) { Text("刷新") }
                    // Removing asks for no confirmation and sets no notice.
                    TextButton(onClick = { viewModel.removeSource(src) }, modifier = Modifier.tvFocusBorder()) { Text("删除") }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("M3U 地址") }, singleLine = true)
                // The notice is cleared before the call, so an old result is not shown while the
                // add runs.
                Button(
                    onClick = {
                        notice = null
                        viewModel.addSource(name, url) { err ->
                            notice = err ?: "已添加"
                            // After a failure the fields keep their text so the user can correct
                            // it.
                            if (err == null) { name = ""; url = "" }
                        }
                    },
                    modifier = Modifier.tvFocusBorder(),
                ) { Text("添加源") }
                // One notice serves add, refresh and proxy save, so the latest outcome replaces
                // the earlier one. It uses the warning colour even for success.
                notice?.let { Text(it, color = TVPilotColors.warning) }
            }
        }
        item { Text("代理", color = TVPilotColors.primary, style = MaterialTheme.typography.titleMedium) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per ProxyType entry, in declaration order. NONE gets its own label;
                    // the others show the enum name, such as SOCKS5.
                    ProxyType.entries.forEach { type ->
                        TabChip(if (type == ProxyType.NONE) "不用代理" else type.name, proxyType == type) { proxyType = type }
                    }
                }
                OutlinedTextField(proxyHost, { proxyHost = it }, Modifier.fillMaxWidth(), label = { Text("主机") }, singleLine = true)
                // The port is free text here. It is parsed only when the proxy is saved.
                OutlinedTextField(proxyPort, { proxyPort = it }, Modifier.fillMaxWidth(), label = { Text("端口") }, singleLine = true)
                OutlinedTextField(proxyUser, { proxyUser = it }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
                OutlinedTextField(
                    proxyPass, { proxyPass = it }, Modifier.fillMaxWidth(),
                    label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // Host and port are trimmed, while username and password are kept as typed. A port
                // that does not parse as an Int, such as "" or "abc", becomes 0, and RulesTest
                // shows a config with port 0 is not enabled. The notice is set right after
                // saveProxy is called, without waiting for a result.
                Button(
                    onClick = {
                        viewModel.saveProxy(ProxyConfig(proxyType, proxyHost.trim(), proxyPort.trim().toIntOrNull() ?: 0, proxyUser, proxyPass))
                        notice = "代理已保存"
                    },
                    modifier = Modifier.tvFocusBorder(),
                ) { Text("保存代理") }
            }
        }
        // AppJobsTest expects this text to end with BuildConfig.VERSION_NAME.
        item { Text("版本 $appVersionName", color = TVPilotColors.onSurfaceTertiary, style = MaterialTheme.typography.bodySmall) }
    }
}
