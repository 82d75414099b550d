package com.example

import android.app.Application
import com.example.util.NotificationHelper
import com.example.worker.ExchangeRateUpdateWorker

class TasaYaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Any exception is swallowed; if creating channels throws, the periodic update is never
        // scheduled on that launch.
        try {
            // Create the app's notification channels
            NotificationHelper.createNotificationChannels(this)
            // Schedule the periodic background exchange rate update
            ExchangeRateUpdateWorker.schedulePeriodicWork(this)
        } catch (e: Exception) {
            // Initialization failures are ignored so the app still starts
        }
    }
}
