package com.example.ui.viewmodel

/**
 * State of one scan (invoice or payment) as the screen shows it: nothing yet, running, a result
 * or an error message.
 */
sealed class AiScanUiState<out T> {
    object Idle : AiScanUiState<Nothing>()
    object Loading : AiScanUiState<Nothing>()
    data class Success<T>(val data: T) : AiScanUiState<T>()
    data class Error(val message: String) : AiScanUiState<Nothing>()
}
