/*
 * Shows an error text in a snackbar, suspending until it is dismissed.
 */
package com.fendato.tvpilot.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showErrorSnackbar(snackbar: SnackbarHostState, err: String) {
    snackbar.showSnackbar(err)
}
