/*
 * Refreshes the stored exchange rates in the background and notifies the user when they change.
 * schedulePeriodicWork enqueues a single named job that repeats every 15 minutes and runs only
 * when a network connection is available. Each run of doWork takes a snapshot of the stored rates,
 * asks the repository to refresh them, and checks price alerts against the new list. It then
 * compares the old and new USD and EUR values to decide whether to send a tomorrow-rate
 * notification and a BCV change notification. Any exception asks WorkManager to retry the run.
 */
package com.example.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.local.TasaYaDatabase
import com.example.data.model.CurrencyType
import com.example.data.repository.ExchangeRateRepository
import com.example.util.NotificationHelper
import com.example.util.PriceAlertManager
import java.util.concurrent.TimeUnit

class ExchangeRateUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val db = TasaYaDatabase.getDatabase(applicationContext)
            val rateDao = db.exchangeRateDao()
            // Read before refreshRates, so the comparisons below see the values as they were
            // before this run.
            val oldRates = rateDao.getAllRatesList()
            val repository = ExchangeRateRepository(
                dao = rateDao,
                historyDao = db.rateHistoryDao()
            )

            // Obtenemos las nuevas tasas y verificamos alertas
            val newRates = repository.refreshRates()
            if (newRates.isNotEmpty()) {
                PriceAlertManager.checkAndTriggerAlerts(applicationContext, newRates)
            }
            
            // Verificamos notificaciones BCV y de tasa de mañana
            if (oldRates.isNotEmpty()) {
                // A currency missing from the snapshot counts as 0.0. If the old USD rate is
                // missing and the new one is 36.5, the difference is 36.5, so it counts as a
                // change.
                val oldUsd = oldRates.find { it.currencyCode == CurrencyType.USD.code }?.rateToday ?: 0.0
                val oldEur = oldRates.find { it.currencyCode == CurrencyType.EUR.code }?.rateToday ?: 0.0
                
                // This is false when USD was not stored, so the first run that finds a tomorrow
                // rate sends the notification.
                val hadTomorrowAvailable = oldRates.find { it.currencyCode == CurrencyType.USD.code }?.isTomorrowAvailable ?: false

                val newUsd = newRates.find { it.currency == CurrencyType.USD }?.rateToday ?: 0.0
                val newEur = newRates.find { it.currency == CurrencyType.EUR }?.rateToday ?: 0.0
                val newTomorrowUsd = newRates.find { it.currency == CurrencyType.USD }?.rateTomorrow
                val newTomorrowEur = newRates.find { it.currency == CurrencyType.EUR }?.rateTomorrow
                val newDateTomorrow = newRates.find { it.currency == CurrencyType.USD }?.valueDateTomorrow

                val usdUpdate = newRates.find { it.currency == CurrencyType.USD }

                // Enviar notificación de Tasa de Mañana si estaba disponible ahora pero no antes
                if (usdUpdate != null && usdUpdate.isTomorrowAvailable && !hadTomorrowAvailable) {
                    // A null tomorrow rate maps to 0.0 and fails this test, so newTomorrowUsd is
                    // non-null inside the block.
                    if ((newTomorrowUsd ?: 0.0) > 0.0) {
                        NotificationHelper.sendTomorrowRateNotification(
                            applicationContext,
                            newTomorrowUsd!!,
                            newTomorrowEur,
                            newDateTomorrow
                        )
                    }
                }

                // Enviar notificación de BCV si el dólar o el euro oficial BCV sube o baja
                val usdChanged = Math.abs(oldUsd - newUsd) >= 0.01 && newUsd > 0.0
                // The change threshold is 0.01. Going from 36.50 to 36.505 differs by 0.005 and
                // sends nothing. A new value of 0.0 never counts as a change.
                val eurChanged = Math.abs(oldEur - newEur) >= 0.01 && newEur > 0.0

                if (usdChanged || eurChanged) {
                    NotificationHelper.sendBcvNotification(applicationContext, newUsd, newEur, oldUsd)
                }
            }

            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions from the database, the repository or the notification calls all end here
            // and mark the run for retry instead of failure.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "ExchangeRateUpdateWorker"

        /**
         * With a unique name and the KEEP policy, repeated calls leave an already scheduled job
         * and its timing untouched.
         */
        fun schedulePeriodicWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Corremos cada 15 minutos
            val workRequest = PeriodicWorkRequestBuilder<ExchangeRateUpdateWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // Mantener el scheduler existente asegurando la periodicidad
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }
    }
}
