/*
 * Process-wide application object: starts ProxyStore at launch and opens the Room database lazily,
 * on first access.
 */
package com.fendato.tvpilot

import android.app.Application
import com.fendato.tvpilot.data.TVPilotDatabase
import com.fendato.tvpilot.iptv.ProxyStore

class TVPilotApp : Application() {
    val database by lazy { TVPilotDatabase.get(this) }

    override fun onCreate() {
        super.onCreate()
        ProxyStore.init(this)
    }
}
