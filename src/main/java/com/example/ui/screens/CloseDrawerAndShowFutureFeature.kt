package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/**
 * Closes the drawer and displays the Future Feature dialog
 */
suspend fun closeDrawerAndShowFutureFeature(drawerState: DrawerState, title: String, description: String, futureFeatureDialogData: MutableState<Pair<String, String>?>) {
    drawerState.close()
    // One state write sets title and description together as a single value.
    futureFeatureDialogData.value = Pair(title, description)
}
