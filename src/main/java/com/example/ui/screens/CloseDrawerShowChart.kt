/*
 * Waits for the drawer to finish closing, then sets the chart dialog's visibility flag.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun closeDrawerShowChart(
    drawerState: DrawerState,
    showChartDialog: MutableState<Boolean>
) {
    drawerState.close()
    showChartDialog.value = true
}
