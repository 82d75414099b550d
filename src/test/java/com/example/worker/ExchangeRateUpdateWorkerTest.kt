/*
 * Runs ExchangeRateUpdateWorker directly and checks the app's WorkManager setup. A worker is built
 * by hand, fed rates from StubRatesServer, and checked through the stored rates and the
 * notifications recorded by the NotificationManager shadow. Two tests check that
 * Application.onCreate schedules the unique periodic work once the startup provider has run, and
 * that the manifest declares the job service and receivers WorkManager needs.
 */
package com.example.worker

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.DefaultWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.utils.ForceStopRunnable
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.data.local.ExchangeRateEntity
import com.example.data.local.TasaYaDatabase
import com.example.data.model.CurrencyType
import com.example.util.NotificationHelper
import com.example.util.PriceAlertConfig
import com.example.util.PriceAlertManager
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExchangeRateUpdateWorkerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * The shadow records every posted notification, so the channels used can be read back.
     */
    private val notifications = shadowOf(notificationManager)

    @After
    fun tearDown() = closeAppDatabase(context)

    /**
     * Built with no WorkManager: no input, attempt 0, one background thread, and updaters that
     * throw if the worker reports progress or asks to run in the foreground.
     */
    private fun worker(): ExchangeRateUpdateWorker {
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), DefaultWorkerFactory,
            { _, _, _ -> error("not used") }, { _, _, _ -> error("not used") }
        )
        return ExchangeRateUpdateWorker(context, params)
    }

    @Test
    fun doWorkRefreshesTriggersAlertsAndPostsBcvChange() = runBlocking {
        // Without the grant, the worker could not post notifications and the channel check would
        // fail.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dao = TasaYaDatabase.getDatabase(context).exchangeRateDao()
        // USD starts at 499.9, so the fetched 500.0 is a change, and it also reaches the alert's
        // 500.0 target.
        dao.insertRates(listOf(ExchangeRateEntity("USD", 499.9), ExchangeRateEntity("EUR", 550.0)))
        PriceAlertManager.saveAlertConfig(context, PriceAlertConfig(CurrencyType.USD, enabled = true, targetPrice = 500.0))
        StubRatesServer.serve(usd = 500.0, eur = 550.0)

        // doWork is called directly and awaited, so the checks below see everything it stored and
        // posted.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertEquals(500.0, dao.getAllRatesList().first { it.currencyCode == "USD" }.rateToday, 0.0)
        // Exactly the BCV change and price alert channels, each one or more times.
        assertEquals(
            setOf(NotificationHelper.CHANNEL_ID_BCV, NotificationHelper.CHANNEL_ID_PRICE_ALERTS),
            notifications.allNotifications.map { it.channelId }.toSet()
        )

        // Unchanged rates post no BCV notice, and the alert already fired for this price
        notificationManager.cancelAll()
        // The second run fetches the same rates already stored and must post nothing.
        worker().doWork()
        assertEquals(emptyList<Any>(), notifications.allNotifications)
    }

    @Test
    fun startupProviderLetsTheApplicationScheduleThePeriodicUpdate() {
        // Robolectric creates manifest providers only on demand, so the test starts it, as Android
        // would before Application.onCreate
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // Application.onCreate is where the periodic work gets enqueued under this unique name.
        context.onCreate()
        val scheduled = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ExchangeRateUpdateWorker").get()
        // Exactly one entry, so the work is scheduled once and not duplicated.
        assertEquals(1, scheduled.size)
    }

    @Test
    fun manifestDeclaresWhatWorkManagersJobSchedulerPathNeeds() {
        val packageManager = context.packageManager
        val jobService = packageManager.getServiceInfo(ComponentName(context, SystemJobService::class.java), 0)
        // Comparing the pair checks the permission and the enabled flag in one assertion.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE to true, jobService.permission to jobService.enabled)
        // RescheduleReceiver ships disabled until WorkManager enables it; a missing one throws.
        listOf(RescheduleReceiver::class.java, ForceStopRunnable.BroadcastReceiver::class.java).forEach {
            // Looked up with MATCH_DISABLED_COMPONENTS, so a receiver that ships disabled is still
            // found.
            val receiver = packageManager.getReceiverInfo(ComponentName(context, it), PackageManager.MATCH_DISABLED_COMPONENTS)
            assertEquals(context.packageName, receiver.packageName)
        }
    }
}
