/*
 * Suspends until the drawer has closed, then sets the flag that shows the merchants screen.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun closeDrawerShowMerchants(
    drawerState: DrawerState,
    showMerchantsScreen: MutableState<Boolean>
) {
    drawerState.close()
    showMerchantsScreen.value = true
}
