/*
 * Closes the navigation drawer, then shows the Calculator tab by clearing the merchants flag and
 * setting the caller's shared tab state.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.ui.components.MainNavTab

/**
 * Closes the drawer and navigates to the Calculator tab
 */
suspend fun closeDrawerAndShowCalculator(drawerState: DrawerState, showMerchantsScreen: MutableState<Boolean>, selectedNavTab: MutableState<MainNavTab>) {
    // close() suspends until the drawer finishes closing, so both state changes below wait for it.
    drawerState.close()
    showMerchantsScreen.value = false
    selectedNavTab.value = MainNavTab.CALCULATOR
}
