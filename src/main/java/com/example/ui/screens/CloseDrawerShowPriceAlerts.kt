/*
 * Suspends until the drawer has closed, then sets the flag that shows the price alerts dialog.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun closeDrawerShowPriceAlerts(
    drawerState: DrawerState,
    showPriceAlertsDialog: MutableState<Boolean>
) {
    drawerState.close()
    showPriceAlertsDialog.value = true
}
