/*
 * Builds the root of the Compose UI. It gets the shared TVPilotViewModel through a factory made
 * from the application object, applies a dark Material colour scheme built from TVPilotColors, and
 * draws only the screen on top of the view model's back stack. Screens push onto that stack
 * through the view model. The system back key, the player's onBack and the settings back button
 * all call pop. The version string passed in is used only by the sources screen.
 */
package com.fendato.tvpilot

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendato.tvpilot.ui.HomeScreen
import com.fendato.tvpilot.ui.PlayerScreen
import com.fendato.tvpilot.ui.Screen
import com.fendato.tvpilot.ui.SourcesScreen
import com.fendato.tvpilot.ui.TVPilotViewModel
import com.fendato.tvpilot.ui.TVPilotViewModelFactory
import com.fendato.tvpilot.ui.theme.TVPilotColors
import com.fendato.tvpilot.ui.theme.appBackground

/** 根界面：深色主题 + 导航栈顶的页面，系统返回键出栈。 */
@Composable
fun TVPilotApp(appVersionName: String) {
    // The cast needs the application object to be a TVPilotApp; any other Application subclass
    // throws ClassCastException on the first composition.
    val app = LocalContext.current.applicationContext as TVPilotApp
    // viewModel() uses the factory only when its store owner has no instance yet. Later
    // recompositions get the same object, so the back stack and the UI state outlive
    // recomposition.
    val viewModel: TVPilotViewModel = viewModel(factory = TVPilotViewModelFactory(app))
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TVPilotColors.primary,
            onPrimary = TVPilotColors.onPrimary,
            primaryContainer = TVPilotColors.primaryContainer,
            background = TVPilotColors.background,
            surface = TVPilotColors.solidSurface,
            surfaceContainer = TVPilotColors.solidSurfaceContainer,
            onSurface = TVPilotColors.onSurface,
            onSurfaceVariant = TVPilotColors.onSurfaceSecondary,
            outline = TVPilotColors.outline,
            error = TVPilotColors.error,
        ),
    ) {
        // Registered before the screens, so the player's own BackHandler (sidebar) wins while open.
        BackHandler(enabled = viewModel.backStack.size > 1) { viewModel.pop() }
        // Icons and plain texts of every screen draw in the theme's light content colour.
        CompositionLocalProvider(LocalContentColor provides TVPilotColors.onSurface) {
            Box(Modifier.fillMaxSize().appBackground()) {
                // Only the top entry is drawn, and the screens below it are not kept in
                // composition. last() throws on an empty stack; the BackHandler above pops only
                // while at least two screens are stacked.
                when (viewModel.backStack.last()) {
                    Screen.Home -> HomeScreen(viewModel)
                    Screen.Sources -> SourcesScreen(viewModel, appVersionName)
                    // The player gets pop as its own back action, so leaving it behaves the same
                    // as the system back key.
                    Screen.Player -> PlayerScreen(viewModel, onBack = viewModel::pop)
                }
            }
        }
    }
}
