package com.example.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Closes the side drawer
 */
suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()
