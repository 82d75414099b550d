/*
 * Presents the onboarding tour one step at a time as an alert dialog built from the tutorialSteps
 * list. The caller owns the current index: TutorialDialog only reports the previous or next index
 * through onStepChange. It calls onFinish when the tour ends, whether through the last button,
 * through Omitir or through dismissing the dialog. Each step's accent color tints both the icon
 * and the badge line.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TourStepData

/**
 * Pasos del recorrido de bienvenida, uno por cada parte principal de la pantalla.
 */
val tutorialSteps = listOf(
    TourStepData(
        stepIndex = 0,
        badge = "PASO 1",
        title = "Bienvenido a TasaYa 🇻🇪",
        targetAreaLabel = "Calculadora",
        description = "Consulta las tasas oficiales BCV, USDT y tu tasa pactada, y convierte montos al instante.",
        tip = "Elige la tasa de hoy o la de mañana cuando el BCV la publique.",
        icon = Icons.Filled.Calculate,
        accentColor = Color(0xFF10B981),
        isTargetAtTop = false
    ),
    TourStepData(
        stepIndex = 1,
        badge = "PASO 2",
        title = "Menú lateral",
        targetAreaLabel = "Botón de menú",
        description = "Desde el menú abres el historial, los gráficos, tus métodos de pago, el directorio de comercios y los ajustes.",
        tip = "También puedes cambiar entre modo claro y oscuro desde el menú.",
        icon = Icons.Filled.Menu,
        accentColor = Color(0xFFF59E0B),
        isTargetAtTop = true
    ),
    TourStepData(
        stepIndex = 2,
        badge = "PASO 3",
        title = "Tasas siempre al día",
        targetAreaLabel = "Botón de actualizar",
        description = "Las tasas se actualizan solas, y con el botón de actualizar las sincronizas cuando quieras.",
        tip = "Cada cambio queda registrado en el historial.",
        icon = Icons.Filled.Refresh,
        accentColor = Color(0xFF38BDF8),
        isTargetAtTop = true
    ),
    TourStepData(
        stepIndex = 3,
        badge = "PASO 4",
        title = "Alertas de precio",
        targetAreaLabel = "Alertas de Precio Objetivo",
        description = "Define una meta para el Dólar, el Euro o el USDT y recibe una notificación cuando la tasa la alcance.",
        tip = "Elige en Notificaciones y Alertas qué avisos quieres recibir.",
        icon = Icons.Filled.NotificationsActive,
        accentColor = Color(0xFFEF4444),
        isTargetAtTop = false
    ),
    TourStepData(
        stepIndex = 4,
        badge = "PASO 5",
        title = "Escáner y métodos de pago",
        targetAreaLabel = "Barra inferior",
        description = "Lee facturas y comprobantes de pago, guarda tus datos de Pago Móvil y compártelos con un toque.",
        tip = "Genera una tarjeta de cotización para enviar a tus clientes.",
        icon = Icons.Filled.ReceiptLong,
        accentColor = Color(0xFF8B5CF6),
        isTargetAtTop = false
    )
)

/**
 * Muestra el paso stepIndex del recorrido. "Omitir" y el último paso terminan el tutorial.
 */
@Composable
fun TutorialDialog(
    stepIndex: Int,
    onStepChange: (Int) -> Unit,
    onFinish: () -> Unit
) {
    // Clamps an out-of-range index, so 7 shows the last step and -1 the first instead of throwing.
    val step = tutorialSteps[stepIndex.coerceIn(0, tutorialSteps.lastIndex)]
    // This compares the step's own stepIndex with the list's last index, and the buttons also
    // derive previous and next from that field, so each entry's stepIndex must equal its position
    // in the list.
    val isLast = step.stepIndex == tutorialSteps.lastIndex

    // A back press or a tap outside ends the tour through onFinish instead of just hiding the
    // current step.
    AlertDialog(
        onDismissRequest = onFinish,
        modifier = Modifier.testTag("tutorial_dialog"),
        icon = {
            Icon(step.icon, contentDescription = null, tint = step.accentColor, modifier = Modifier.size(36.dp))
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // For the second step this reads "PASO 2 de 5 • Botón de menú"; the total comes
                // from the list size.
                Text(
                    "${step.badge} de ${tutorialSteps.size} • ${step.targetAreaLabel}",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                    color = step.accentColor
                )
                Spacer(Modifier.height(4.dp))
                Text(step.title, fontWeight = FontWeight.ExtraBold)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(step.description)
                Text("💡 ${step.tip}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = {
            Row {
                // The first step has no Anterior button, so this dialog never asks for an index
                // below 0.
                if (step.stepIndex > 0) {
                    TextButton(onClick = { onStepChange(step.stepIndex - 1) }) { Text("Anterior") }
                    Spacer(Modifier.width(4.dp))
                }
                // On the last step the primary button finishes the tour; on any other step it asks
                // for stepIndex + 1.
                Button(onClick = { if (isLast) onFinish() else onStepChange(step.stepIndex + 1) }) {
                    Text(if (isLast) "¡Comenzar!" else "Siguiente")
                }
            }
        },
        dismissButton = {
            if (!isLast) {
                // Omitir is hidden on the last step, where the primary button already finishes the
                // tour.
                TextButton(onClick = onFinish) { Text("Omitir") }
            }
        }
    )
}
