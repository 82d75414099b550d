/*
 * Opens the drawer when it is closed, otherwise closes it.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
