package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/**
 * Closes the drawer and starts the tutorial from its first step
 */
suspend fun closeDrawerAndStartTutorial(drawerState: DrawerState, tourStepIndex: MutableState<Int>, showTutorialModal: MutableState<Boolean>) {
    drawerState.close()
    // Reset the step before showing, so the tutorial never resumes mid-tour.
    tourStepIndex.value = 0
    showTutorialModal.value = true
}
