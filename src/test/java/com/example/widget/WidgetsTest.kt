/*
 * Checks what the three home-screen widget providers draw, using Robolectric's AppWidgetManager
 * shadow, rates stored in the Room table and a server refresh. Rates are stored through the DAO,
 * then redrawn by WidgetUpdateHelper.updateAllWidgets or by a refresh broadcast, and awaitWidget
 * polls the widget's view until it shows the expected texts and visibilities. The database is
 * closed after each test.
 */
package com.example.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.R
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.data.local.ExchangeRateEntity
import com.example.data.local.TasaYaDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The shadow creates widgets for a provider and layout and returns the views they last drew.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val dao = TasaYaDatabase.getDatabase(context).exchangeRateDao()

    @After
    fun closeDatabase() = closeAppDatabase(context)

    private fun store(vararg rates: ExchangeRateEntity) = runBlocking { dao.insertRates(rates.toList()) }

    /**
     * The providers draw from an IO coroutine, one view at a time: waits until the widget shows every expected
     * text (String) or visibility (Int), then compares them by view name.
     */
    private fun awaitWidget(widgetId: Int, vararg expected: Pair<Int, Any>) {
        // Ids are turned into resource entry names, so a failure shows view names rather than
        // numbers.
        val want = expected.map { (id, value) -> context.resources.getResourceEntryName(id) to value }
        // 15 s to settle; after that the last reading is asserted, so a timeout fails with both
        // lists shown.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The view is fetched again on every pass, because each redraw replaces it.
            val view = widgets.getViewFor(widgetId)
            val shown = expected.map { (id, value) ->
                context.resources.getResourceEntryName(id) to
                    if (value is String) view.findViewById<TextView>(id)!!.text.toString() else view.findViewById<View>(id)!!.visibility
            }
            // Matching lists end the wait early; the assert then passes trivially.
            if (shown == want || System.currentTimeMillis() > deadline) return assertEquals(want, shown)
            Thread.sleep(20)
        }
    }

    @Test
    fun allRatesWidgetShowsDashesWithNoneStoredThenStoredRatesAndTomorrowOnlyWhenStored() {
        // Nothing is stored yet, so the rates show dashes and the tomorrow views stay hidden.
        val id = widgets.createWidget(AllRatesWidgetProvider::class.java, R.layout.widget_all_rates)
        awaitWidget(
            id, R.id.widget_rate_usd to "Bs. --", R.id.widget_rate_eur to "Bs. --", R.id.widget_rate_usdt to "Bs. --",
            R.id.widget_usd_tomorrow_badge to View.GONE, R.id.widget_rate_usd_tomorrow to View.GONE
        )

        store(
            ExchangeRateEntity("USD", 36.5, rateTomorrow = 36.8, isTomorrowAvailable = true),
            ExchangeRateEntity("EUR", 39.1),
            ExchangeRateEntity("USDT", 41.25)
        )
        // Storing rows does not redraw the widget; this call does.
        WidgetUpdateHelper.updateAllWidgets(context)
        // 36.5 is shown with two decimals as "Bs. 36.50"; only USD has a tomorrow rate, so only
        // its badge and line appear.
        awaitWidget(
            id, R.id.widget_rate_usd to "Bs. 36.50", R.id.widget_rate_eur to "Bs. 39.10", R.id.widget_rate_usdt to "Bs. 41.25",
            R.id.widget_usd_tomorrow_badge to View.VISIBLE, R.id.widget_rate_usd_tomorrow to "Mañana: Bs. 36.80",
            R.id.widget_rate_eur_tomorrow to View.GONE
        )
    }

    @Test
    fun bcvCompactWidgetShowsStoredRatesAndTomorrowOnlyWhereStored() {
        // Rates are stored before the widget is created, so its first drawing already shows them.
        store(ExchangeRateEntity("USD", 36.5), ExchangeRateEntity("EUR", 39.1, rateTomorrow = 39.4, isTomorrowAvailable = true))
        val id = widgets.createWidget(BcvCompactWidgetProvider::class.java, R.layout.widget_bcv_compact)
        awaitWidget(
            id, R.id.widget_rate_usd to "Bs. 36.50", R.id.widget_rate_eur to "Bs. 39.10",
            R.id.widget_rate_usd_tomorrow to View.GONE, R.id.widget_rate_eur_tomorrow to View.VISIBLE,
            R.id.widget_rate_eur_tomorrow to "Mañ: 39.40"
        )
    }

    @Test
    fun tomorrowWidgetSaysPendienteUntilATomorrowRateIsStoredThenPublicada() {
        store(ExchangeRateEntity("USD", 36.5), ExchangeRateEntity("EUR", 39.1))
        val id = widgets.createWidget(TomorrowRatesWidgetProvider::class.java, R.layout.widget_tomorrow_rates)
        // With no tomorrow rate, the main figure shows today's 36.50 and the line below says
        // "Vigente".
        awaitWidget(
            id, R.id.widget_status_badge to "PENDIENTE", R.id.widget_rate_usd_tomorrow_main to "Bs. 36.50",
            R.id.widget_rate_usd_today_sub to "Vigente: Bs. 36.50"
        )

        // Only USD is written again; the EUR row from the first store stays at 39.10 with no
        // tomorrow rate.
        store(ExchangeRateEntity("USD", 36.5, rateTomorrow = 36.8, isTomorrowAvailable = true))
        WidgetUpdateHelper.updateAllWidgets(context)
        awaitWidget(
            id, R.id.widget_status_badge to "PUBLICADA", R.id.widget_rate_usd_tomorrow_main to "Bs. 36.80",
            R.id.widget_rate_usd_today_sub to "Hoy: Bs. 36.50", R.id.widget_rate_eur_tomorrow_main to "Bs. 39.10"
        )
    }

    @Test
    fun eachRefreshBroadcastRefreshesFromTheRatesServerAndRedraws() {
        // Four decimals, so the widgets must round: 512.3456 is shown as 512.35.
        StubRatesServer.serve(usd = 512.3456, eur = 598.1234)
        // The actions of the refresh intents that WidgetUpdateHelper puts on each widget's button
        listOf(
            Triple(AllRatesWidgetProvider::class.java, R.layout.widget_all_rates, "ALL_RATES"),
            Triple(BcvCompactWidgetProvider::class.java, R.layout.widget_bcv_compact, "BCV_COMPACT"),
            Triple(TomorrowRatesWidgetProvider::class.java, R.layout.widget_tomorrow_rates, "TOMORROW_RATES")
        ).forEach { (provider, layout, name) ->
            runBlocking { dao.clearAll() }
            // The table is emptied before each widget is created, so its first drawing shows the
            // empty state.
            val id = widgets.createWidget(provider, layout)
            val tomorrow = layout == R.layout.widget_tomorrow_rates
            val usd = if (tomorrow) R.id.widget_rate_usd_tomorrow_main else R.id.widget_rate_usd
            // When empty, the tomorrow widget shows "Bs. 0.00" where the others show dashes.
            awaitWidget(id, usd to if (tomorrow) "Bs. 0.00" else "Bs. --")
            // The action name is built from the provider's name; the broadcast fetches from the
            // server and redraws, with no call to updateAllWidgets.
            context.sendBroadcast(Intent(context, provider).setAction("com.example.tasaya.ACTION_REFRESH_${name}_WIDGET"))
            awaitWidget(id, usd to "Bs. 512.35")
        }
    }
}
