/*
 * Suspends until the drawer has closed, then sets the flag that shows the quote receipt modal.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun closeDrawerShowQuoteReceipt(
    drawerState: DrawerState,
    showQuoteReceiptModal: MutableState<Boolean>
) {
    drawerState.close()
    showQuoteReceiptModal.value = true
}
