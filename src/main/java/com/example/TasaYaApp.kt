package com.example

import androidx.compose.runtime.Composable
import com.example.ui.theme.TasaYaTheme

@Composable
fun TasaYaApp() {
    TasaYaTheme {
    }
}
