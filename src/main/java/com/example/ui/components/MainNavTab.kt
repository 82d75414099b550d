/*
 * Five entries, each pairing a route key, a Spanish display title and a filled Material icon.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Code that loops over entries gets them in declaration order, from CALCULATOR to ABOUT. The route
 * strings are plain identifiers with no arguments.
 */
enum class MainNavTab(val route: String, val title: String, val icon: ImageVector) {
    CALCULATOR("calculator", "Calculadora", Icons.Filled.Calculate),
    AI_STUDIO("ai_studio", "Escáner", Icons.Filled.Receipt),
    PAYMENTS("payments", "Métodos", Icons.Filled.CreditCard),
    HISTORY("history", "Historial", Icons.Filled.History),
    ABOUT("about", "Acerca de", Icons.Filled.Info)
}
