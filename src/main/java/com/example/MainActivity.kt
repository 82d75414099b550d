package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.example.data.model.RateMode
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.StartIoAdsManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before content is set, so the first frame already draws behind
        // the system bars.
        enableEdgeToEdge()
        
        // Set up the StartIo ads SDK
        StartIoAdsManager.initialize(this)

        // A rate notification names the mode to open in (SELECT_RATE_MODE); a value that is no
        // RateMode leaves the mode as it is. Only on a fresh start, so that a recreation keeps the
        // mode the user picked since.
        val notifiedMode = RateMode.entries.find { it.name == intent.getStringExtra("SELECT_RATE_MODE") }
        if (savedInstanceState == null && notifiedMode != null) {
            ViewModelProvider(this)[TasaYaViewModel::class.java].setRateMode(notifiedMode)
        }
        
        setContent {
            TasaYaApp()
        }
    }
}
