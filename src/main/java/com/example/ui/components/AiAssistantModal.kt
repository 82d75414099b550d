/*
 * Hosts the AI studio screen inside a bottom sheet that the caller shows and closes. The caller
 * owns visibility: it decides when to show this composable and is told through onDismiss when to
 * drop it. Each callback from the studio runs in a coroutine on a scope remembered here, because
 * hiding the sheet is a suspending animation.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.data.model.CurrencyType
import com.example.ui.screens.AiStudioScreen
import com.example.ui.screens.AiStudioSubTab
import com.example.ui.viewmodel.TasaYaViewModel
import kotlinx.coroutines.launch

/**
 * Modal a pantalla completa para la Asesoría IA.
 * Utiliza un ModalBottomSheet siempre expandido e incrusta AiStudioScreen en modo drawer.
 * Cada acción oculta primero la hoja, cierra el modal y después ejecuta la acción pedida.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiAssistantModal(
    viewModel: TasaYaViewModel,
    onDismiss: () -> Unit,
    onLoadAmountIntoCalculator: (amount: Double, currency: CurrencyType) -> Unit,
    onOpenQuoteReceipt: () -> Unit,
    onNavigateToPaymentMethods: () -> Unit,
    isDark: Boolean,
    initialSubTab: AiStudioSubTab = AiStudioSubTab.FINANCIAL_CHAT
) {
    // With skipPartiallyExpanded the sheet has no half-open state, so it opens fully and hide()
    // goes straight to hidden. Because confirmValueChange always returns true, every state change
    // is accepted, including a swipe down, which then reaches onDismissRequest.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { true }
    )
    // This scope is cancelled when the modal leaves composition, so hide() has to finish before
    // onDismiss lets the caller remove the modal.
    val scope = rememberCoroutineScope()

    // With dragHandle set to null no handle is drawn, and the navigation bar inset padding keeps
    // the sheet above the system bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars),
        dragHandle = null
    ) {
        // Fullscreen utilization container
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // isDrawerMode is always true here, while initialSubTab is passed through and defaults
            // to FINANCIAL_CHAT.
            AiStudioScreen(
                vm = viewModel,
                onBack = {
                    scope.launch {
                        // hide() suspends until the slide-out animation ends, so onDismiss runs
                        // only once the sheet is off screen.
                        sheetState.hide()
                        onDismiss()
                    }
                },
                onLoadAmountIntoCalculator = { amount, currency ->
                    scope.launch {
                        sheetState.hide()
                        onDismiss()
                        // The amount and currency from the studio are passed on unchanged, and
                        // only after the sheet has closed.
                        onLoadAmountIntoCalculator(amount, currency)
                    }
                },
                onOpenQuoteReceipt = {
                    scope.launch {
                        sheetState.hide()
                        onDismiss()
                        onOpenQuoteReceipt()
                    }
                },
                onNavigateToPaymentMethods = {
                    scope.launch {
                        sheetState.hide()
                        onDismiss()
                        onNavigateToPaymentMethods()
                    }
                },
                isDark = isDark,
                modifier = Modifier.fillMaxSize(),
                initialSubTab = initialSubTab,
                isDrawerMode = true
            )
        }
    }
}
