package com.example.ui.theme

import androidx.compose.material3.Typography

// Material's default text styles; TasaYaTheme hands them to MaterialTheme.
val typography = Typography()
