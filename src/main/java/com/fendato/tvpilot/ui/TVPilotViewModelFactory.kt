/*
 * Creates TVPilotViewModel from the app object for ViewModelProvider; a request for any other
 * class throws IllegalArgumentException.
 */
package com.fendato.tvpilot.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fendato.tvpilot.TVPilotApp

/** ViewModel 工厂：注入 TVPilotApp */
class TVPilotViewModelFactory(private val app: TVPilotApp) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
        if (modelClass.isAssignableFrom(TVPilotViewModel::class.java)) return TVPilotViewModel(app) as T
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
