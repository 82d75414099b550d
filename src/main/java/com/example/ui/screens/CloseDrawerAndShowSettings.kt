package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/**
 * Closes the drawer and shows the Settings modal
 */
suspend fun closeDrawerAndShowSettings(drawerState: DrawerState, showSettingsModal: MutableState<Boolean>) {
    // Suspends until the drawer has closed, so the modal opens only afterward.
    drawerState.close()
    showSettingsModal.value = true
}
