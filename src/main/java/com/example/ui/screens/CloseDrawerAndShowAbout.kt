package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.ui.components.MainNavTab

/**
 * Closes the drawer and navigates to the About tab
 */
suspend fun closeDrawerAndShowAbout(drawerState: DrawerState, showMerchantsScreen: MutableState<Boolean>, selectedNavTab: MutableState<MainNavTab>) {
    // If this coroutine is cancelled mid-close, neither the merchants flag nor the tab changes.
    drawerState.close()
    showMerchantsScreen.value = false
    selectedNavTab.value = MainNavTab.ABOUT
}
