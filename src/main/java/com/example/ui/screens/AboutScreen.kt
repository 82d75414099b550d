/*
 * Shows the About tab as one centered column: logo, app name, the version read from
 * BuildConfig.VERSION_NAME and a one-paragraph summary of the features.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.BuildConfig
import com.example.ui.components.TasaYaAppLogo

/**
 * Pestaña "Acerca de": nombre, versión de la compilación y fuentes de las tasas.
 */
@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    // spacedBy with CenterVertically keeps 12 dp between items and centers the whole group
    // vertically; the testTag lets UI tests find the screen.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).testTag("about_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        TasaYaAppLogo(size = 72.dp)
        Text("TasaYa Venezuela 🇻🇪", style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.ExtraBold))
        // The version comes from the build configuration, so the shown text changes with the
        // build's settings, not with any code here.
        Text("Versión ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Text(
            "Tasas oficiales del BCV, USDT Binance P2P y tu tasa pactada, con calculadora, alertas de precio y widgets.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}
