/*
 * Shows the notification preference switches and the dialog that contains them.
 * NotificationPreferenceSwitches reads a NotificationPreferences snapshot. When a switch is
 * toggled, it calls onUpdate with only that switch's argument set and the rest null. The switches
 * hold no state of their own, so the caller must write the change back and pass in a new snapshot.
 * NotificationsDialog just places the switches inside an AlertDialog with a single close button.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.util.NotificationPreferences

/**
 * Mismo orden y nombres que TasaYaViewModel.updateNotificationPreferences: solo el valor que cambia
 * llega distinto de null.
 */
typealias NotificationPreferencesUpdate = (
    master: Boolean?, bcv: Boolean?, tomorrow: Boolean?, usdt: Boolean?, paralelo: Boolean?, priceAlerts: Boolean?
) -> Unit

/**
 * Un interruptor por cada aviso de NotificationPreferences. Con el interruptor general apagado, los
 * demás quedan deshabilitados (NotificationPreferencesHelper los bloquea igual).
 */
@Composable
fun NotificationPreferenceSwitches(
    preferences: NotificationPreferences,
    onUpdate: NotificationPreferencesUpdate,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, with fillMaxWidth added after it.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The master switch is always enabled, because it is the control that re-enables the
        // others. Its value goes in the first argument.
        NotificationSwitchRow("Notificaciones activas", "Interruptor general de TasaYa", preferences.masterEnabled, true, "notif_switch_master") {
            onUpdate(it, null, null, null, null, null)
        }
        // Read on each recomposition. When the master switch changes, the new preferences
        // recompose every row below with the new enabled flag. Disabled switches still show their
        // stored values.
        val enabled = preferences.masterEnabled
        // Each lambda puts it into its own slot. For example, turning off the BCV switch calls
        // onUpdate(null, false, null, null, null, null). If a value landed in the wrong slot, a
        // different preference would change.
        NotificationSwitchRow("Tasa oficial BCV", "Cambios del Dólar y Euro BCV", preferences.bcvRateEnabled, enabled, "notif_switch_bcv") {
            onUpdate(null, it, null, null, null, null)
        }
        NotificationSwitchRow("Tasa de mañana", "Cuando el BCV publica la próxima tasa", preferences.tomorrowRateEnabled, enabled, "notif_switch_tomorrow") {
            onUpdate(null, null, it, null, null, null)
        }
        NotificationSwitchRow("USDT Binance P2P", "Variaciones del mercado P2P", preferences.usdtRateEnabled, enabled, "notif_switch_usdt") {
            onUpdate(null, null, null, it, null, null)
        }
        NotificationSwitchRow("Mercado paralelo", "Promedios de las 9:00 AM y 1:00 PM", preferences.paraleloRateEnabled, enabled, "notif_switch_paralelo") {
            onUpdate(null, null, null, null, it, null)
        }
        NotificationSwitchRow("Alertas de precio", "Metas de precio objetivo", preferences.priceAlertsEnabled, enabled, "notif_switch_alerts") {
            onUpdate(null, null, null, null, null, it)
        }
    }
}

/**
 * The weighted text column takes the width the Switch leaves, so long subtitles wrap and the
 * switch stays at the right edge.
 */
@Composable
private fun NotificationSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch is fully controlled by checked. If onCheckedChange does not lead to new
        // preferences being passed in, the switch shows its old position again on the next
        // recomposition.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            modifier = Modifier.testTag(testTag)
        )
    }
}

/**
 * Diálogo "Notificaciones y Alertas" del menú lateral.
 */
@Composable
fun NotificationsDialog(
    preferences: NotificationPreferences,
    onUpdate: NotificationPreferencesUpdate,
    onDismiss: () -> Unit
) {
    // Each toggle is sent as soon as it happens, so there is nothing to confirm or undo. Both
    // tapping outside and Listo just call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("notifications_dialog"),
        title = { Text("Notificaciones y Alertas 🔔") },
        text = { NotificationPreferenceSwitches(preferences = preferences, onUpdate = onUpdate) },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Listo") }
        }
    )
}
