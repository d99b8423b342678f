/*
 * Entry screen: sets the requested orientation from defaultOrientation before any content is
 * drawn, turns on edge-to-edge layout, then hands the window to the Compose UI along with the
 * build's version name.
 */
package com.fendato.tvpilot

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.fendato.tvpilot.ui.defaultOrientation

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = defaultOrientation(this)
        enableEdgeToEdge()
        setContent {
            TVPilotApp(appVersionName = BuildConfig.VERSION_NAME)
        }
    }
}
