/*
 * Because Screen is sealed, a when over Home, Sources and Player needs no else branch.
 */
package com.fendato.tvpilot.ui

/**
 * 极简路由：应用内的各个页面。
 */
sealed interface Screen {
    data object Home : Screen
    data object Sources : Screen
    data object Player : Screen
}
