package com.example.ui.screens

import androidx.compose.material3.DrawerState
import com.example.ui.viewmodel.TasaYaViewModel

/**
 * Closes the drawer and refreshes the rates
 */
suspend fun closeDrawerAndRefreshRates(drawerState: DrawerState, viewModel: TasaYaViewModel) {
    drawerState.close()
    // The refresh starts only after the drawer is closed; cancellation skips it.
    viewModel.refreshRates()
}
