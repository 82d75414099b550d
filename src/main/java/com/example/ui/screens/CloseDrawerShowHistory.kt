/*
 * Suspends until the drawer has closed, then clears the merchants-screen flag and switches the
 * main tab to history, in that order.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.ui.components.MainNavTab

suspend fun closeDrawerShowHistory(
    drawerState: DrawerState,
    showMerchantsScreen: MutableState<Boolean>,
    selectedNavTab: MutableState<MainNavTab>
) {
    drawerState.close()
    showMerchantsScreen.value = false
    selectedNavTab.value = MainNavTab.HISTORY
}
