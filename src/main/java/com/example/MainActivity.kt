package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.util.StartIoAdsManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before content is set, so the first frame already draws behind
        // the system bars.
        enableEdgeToEdge()
        
        // Set up the StartIo ads SDK
        StartIoAdsManager.initialize(this)
        
        setContent {
            TasaYaApp()
        }
    }
}
