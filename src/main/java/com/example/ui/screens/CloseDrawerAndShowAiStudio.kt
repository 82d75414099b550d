package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import com.example.ui.components.MainNavTab

/**
 * Closes the drawer and navigates to the AI Studio tab
 */
suspend fun closeDrawerAndShowAiStudio(drawerState: DrawerState, showMerchantsScreen: MutableState<Boolean>, selectedNavTab: MutableState<MainNavTab>) {
    drawerState.close()
    // Merchants flag is cleared before the tab is set, both after the drawer closes.
    showMerchantsScreen.value = false
    selectedNavTab.value = MainNavTab.AI_STUDIO
}
