package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/**
 * Closes the drawer and shows the Notifications dialog
 */
suspend fun closeDrawerAndShowNotifications(drawerState: DrawerState, showNotificationsDialog: MutableState<Boolean>) {
    // The dialog flag is set only once the close animation returns.
    drawerState.close()
    showNotificationsDialog.value = true
}
