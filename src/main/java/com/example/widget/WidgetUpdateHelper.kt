/*
 * Reads exchange rates from the local database and draws them into three kinds of home-screen
 * widgets, each with its own layout, text rules and tap targets. updateAllWidgets looks up the
 * placed widget ids for each provider and launches one IO coroutine per widget type that has any
 * ids. refreshRatesAndWidgets first asks the repository to refresh the rates, then calls
 * updateAllWidgets whether or not that refresh threw. Each updater reads the full rate list once,
 * picks entries by currency code and builds a fresh RemoteViews per widget id with texts,
 * visibilities, an open-app tap and a refresh broadcast tap.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.example.MainActivity
import com.example.R
import com.example.data.local.TasaYaDatabase
import com.example.data.model.CurrencyType
import com.example.data.repository.ExchangeRateRepository
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared by all three widget types. The three updaters can run at once on IO threads, so each use
 * of a formatter gets its own instance: neither format class is safe to share between threads.
 */
object WidgetUpdateHelper {
    /**
     * A getter, so every reference builds a new formatter. It groups thousands and keeps two
     * decimals, with symbols from the default locale: in an English locale 36512.5 prints as
     * "36,512.50".
     */
    private val decimalFormat get() = DecimalFormat("#,##0.00")
    /**
     * A 12-hour clock with an AM/PM marker whose text comes from the default locale; 14:05 prints
     * as "02:05 PM" in English.
     */
    private val timeFormat get() = SimpleDateFormat("hh:mm a", Locale.getDefault())

    /**
     * Returns as soon as the coroutines are launched, not when the widgets are drawn. The scopes
     * are not kept, so nothing waits on them or cancels them. Each provider is checked on its own,
     * so a widget type with nothing placed costs no database read.
     */
    fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // 1. Listado de Tasas (Completo)
        val allRatesComponent = ComponentName(context, AllRatesWidgetProvider::class.java)
        // An empty array means no widget of this provider is on any home screen, and the launch
        // below is skipped.
        val allRatesIds = appWidgetManager.getAppWidgetIds(allRatesComponent)
        if (allRatesIds.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                updateAllRatesWidgetsInternal(context, appWidgetManager, allRatesIds)
            }
        }

        // 2. Tasa BCV Compacto
        val bcvCompactComponent = ComponentName(context, BcvCompactWidgetProvider::class.java)
        val bcvCompactIds = appWidgetManager.getAppWidgetIds(bcvCompactComponent)
        if (bcvCompactIds.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                updateBcvCompactWidgetsInternal(context, appWidgetManager, bcvCompactIds)
            }
        }

        // 3. Tasas de Mañana
        val tomorrowComponent = ComponentName(context, TomorrowRatesWidgetProvider::class.java)
        val tomorrowIds = appWidgetManager.getAppWidgetIds(tomorrowComponent)
        if (tomorrowIds.isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                updateTomorrowRatesWidgetsInternal(context, appWidgetManager, tomorrowIds)
            }
        }
    }

    /**
     * Suspends on IO only until the refresh attempt ends. Because updateAllWidgets launches its
     * own scopes, this returns before the widgets are actually repainted.
     */
    suspend fun refreshRatesAndWidgets(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val db = TasaYaDatabase.getDatabase(context)
                val repo = ExchangeRateRepository(db.exchangeRateDao(), db.rateHistoryDao())
                repo.refreshRates()
            } catch (e: Exception) {
                // A failed refresh is printed and swallowed, so the widgets are still redrawn
                // below from whatever the database already holds.
                e.printStackTrace()
            }
            updateAllWidgets(context)
        }
    }

    /**
     * One database read serves every id of this type, so all such widgets show the same values and
     * the same time.
     */
    suspend fun updateAllRatesWidgetsInternal(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val db = TasaYaDatabase.getDatabase(context)
        val dao = db.exchangeRateDao()
        val entities = dao.getAllRatesList()

        // find returns the first entry with that code, or null when the currency is absent from
        // the table.
        val usdEntity = entities.find { it.currencyCode == CurrencyType.USD.code }
        val eurEntity = entities.find { it.currencyCode == CurrencyType.EUR.code }
        val usdtEntity = entities.find { it.currencyCode == CurrencyType.USDT.code }

        // A missing entry becomes 0.0, which the text step below treats as "no rate".
        val usdRate = usdEntity?.rateToday ?: 0.0
        val usdTomorrow = usdEntity?.rateTomorrow
        val eurRate = eurEntity?.rateToday ?: 0.0
        val eurTomorrow = eurEntity?.rateTomorrow
        val usdtRate = usdtEntity?.rateToday ?: 0.0

        // This is the time the widget is drawn, not the time the rates were fetched.
        val currentTime = timeFormat.format(Date())

        for (appWidgetId in appWidgetIds) {
            // updateAppWidget replaces the whole view, so each pass starts from the layout's
            // defaults. That is why every text and visibility is set on every pass.
            val views = RemoteViews(context.packageName, R.layout.widget_all_rates)

            // Set Numbers
            views.setTextViewText(R.id.widget_rate_usd, if (usdRate > 0) "Bs. " + decimalFormat.format(usdRate) else "Bs. --")
            // Only a positive rate is formatted; zero from a missing entry shows "Bs. --". The
            // same rule holds for the USD line above and the USDT line below.
            views.setTextViewText(R.id.widget_rate_eur, if (eurRate > 0) "Bs. " + decimalFormat.format(eurRate) else "Bs. --")
            views.setTextViewText(R.id.widget_rate_usdt, if (usdtRate > 0) "Bs. " + decimalFormat.format(usdtRate) else "Bs. --")
            views.setTextViewText(R.id.widget_updated_time, "• $currentTime")

            // Tomorrow Rates visibility
            if (usdTomorrow != null && usdTomorrow > 0) {
                // The USD badge and tomorrow row appear only when a tomorrow rate is present and
                // positive, e.g. 40.1 gives "Mañana: Bs. 40.10".
                views.setViewVisibility(R.id.widget_usd_tomorrow_badge, View.VISIBLE)
                views.setViewVisibility(R.id.widget_rate_usd_tomorrow, View.VISIBLE)
                views.setTextViewText(R.id.widget_rate_usd_tomorrow, "Mañana: Bs. " + decimalFormat.format(usdTomorrow))
            } else {
                // Both are hidden explicitly so that an earlier visible state from the layout
                // defaults does not remain.
                views.setViewVisibility(R.id.widget_usd_tomorrow_badge, View.GONE)
                views.setViewVisibility(R.id.widget_rate_usd_tomorrow, View.GONE)
            }

            // EUR has a tomorrow row but no badge, so only one view changes visibility here.
            if (eurTomorrow != null && eurTomorrow > 0) {
                views.setViewVisibility(R.id.widget_rate_eur_tomorrow, View.VISIBLE)
                views.setTextViewText(R.id.widget_rate_eur_tomorrow, "Mañana: Bs. " + decimalFormat.format(eurTomorrow))
            } else {
                views.setViewVisibility(R.id.widget_rate_eur_tomorrow, View.GONE)
            }

            // Open App Click
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because the start comes from outside an activity. CLEAR_TOP
                // brings an existing MainActivity forward and drops anything stacked above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 is used for every id, so all full-list widgets share this one
            // PendingIntent. The other types use 100 and 300.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, 0, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent)

            // Refresh Click
            val refreshIntent = Intent(context, AllRatesWidgetProvider::class.java).apply {
                action = AllRatesWidgetProvider.ACTION_REFRESH_WIDGET
            }
            // The widget id serves as the request code, giving each widget its own broadcast
            // PendingIntent. The intent itself carries only the action, not the id.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)

            // This pushes the finished views to the one widget with this id.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Follows the same flow as the full list but covers only USD and EUR. It has no update time
     * and uses the shorter "Mañ:" prefix.
     */
    suspend fun updateBcvCompactWidgetsInternal(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val db = TasaYaDatabase.getDatabase(context)
        val dao = db.exchangeRateDao()
        val entities = dao.getAllRatesList()

        val usdEntity = entities.find { it.currencyCode == CurrencyType.USD.code }
        val eurEntity = entities.find { it.currencyCode == CurrencyType.EUR.code }

        val usdRate = usdEntity?.rateToday ?: 0.0
        val usdTomorrow = usdEntity?.rateTomorrow
        val eurRate = eurEntity?.rateToday ?: 0.0
        val eurTomorrow = eurEntity?.rateTomorrow

        for (appWidgetId in appWidgetIds) {
            // This is a fresh view for each id, so the tomorrow rows below are shown or hidden on
            // every pass.
            val views = RemoteViews(context.packageName, R.layout.widget_bcv_compact)

            views.setTextViewText(R.id.widget_rate_usd, if (usdRate > 0) "Bs. " + decimalFormat.format(usdRate) else "Bs. --")
            views.setTextViewText(R.id.widget_rate_eur, if (eurRate > 0) "Bs. " + decimalFormat.format(eurRate) else "Bs. --")

            if (usdTomorrow != null && usdTomorrow > 0) {
                views.setViewVisibility(R.id.widget_rate_usd_tomorrow, View.VISIBLE)
                views.setTextViewText(R.id.widget_rate_usd_tomorrow, "Mañ: " + decimalFormat.format(usdTomorrow))
            } else {
                views.setViewVisibility(R.id.widget_rate_usd_tomorrow, View.GONE)
            }

            if (eurTomorrow != null && eurTomorrow > 0) {
                views.setViewVisibility(R.id.widget_rate_eur_tomorrow, View.VISIBLE)
                views.setTextViewText(R.id.widget_rate_eur_tomorrow, "Mañ: " + decimalFormat.format(eurTomorrow))
            } else {
                views.setViewVisibility(R.id.widget_rate_eur_tomorrow, View.GONE)
            }

            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The fixed code 100 keeps this open-app PendingIntent apart from those of the other
            // widget types.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, 100, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent)

            val refreshIntent = Intent(context, BcvCompactWidgetProvider::class.java).apply {
                action = BcvCompactWidgetProvider.ACTION_REFRESH_WIDGET
            }
            // Adding 2000 to the id keeps these request codes apart from the other types. For
            // example, widget id 7 gets 7 in the full list, 2007 here and 4007 in the tomorrow
            // widget.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId + 2000, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * The published or pending state of this widget is decided by the USD tomorrow rate alone.
     */
    suspend fun updateTomorrowRatesWidgetsInternal(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val db = TasaYaDatabase.getDatabase(context)
        val dao = db.exchangeRateDao()
        val entities = dao.getAllRatesList()

        val usdEntity = entities.find { it.currencyCode == CurrencyType.USD.code }
        val eurEntity = entities.find { it.currencyCode == CurrencyType.EUR.code }

        val usdToday = usdEntity?.rateToday ?: 0.0
        val usdTomorrow = usdEntity?.rateTomorrow
        val eurToday = eurEntity?.rateToday ?: 0.0
        val eurTomorrow = eurEntity?.rateTomorrow

        // EUR's tomorrow rate plays no part here. With USD published and EUR tomorrow null, the
        // EUR line below falls back to today's rate.
        val hasTomorrowDataPublished = usdTomorrow != null && usdTomorrow > 0

        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_tomorrow_rates)

            if (hasTomorrowDataPublished) {
                views.setTextViewText(R.id.widget_status_badge, "PUBLICADA")
                views.setTextViewText(R.id.widget_rate_usd_tomorrow_main, "Bs. " + decimalFormat.format(usdTomorrow ?: usdToday))
                views.setTextViewText(R.id.widget_rate_usd_today_sub, "Hoy: Bs. " + decimalFormat.format(usdToday))
                // For example, EUR tomorrow null and EUR today 43.2 give a main text of "Bs.
                // 43.20" and a sub text of "Hoy: Bs. 43.20".
                views.setTextViewText(R.id.widget_rate_eur_tomorrow_main, "Bs. " + decimalFormat.format(eurTomorrow ?: eurToday))
                views.setTextViewText(R.id.widget_rate_eur_today_sub, "Hoy: Bs. " + decimalFormat.format(eurToday))
            } else {
                // While pending, both lines show today's rate under "Vigente". There is no
                // positive check here, so a missing entry prints as "Bs. 0.00" rather than "Bs.
                // --".
                views.setTextViewText(R.id.widget_status_badge, "PENDIENTE")
                views.setTextViewText(R.id.widget_rate_usd_tomorrow_main, "Bs. " + decimalFormat.format(usdToday))
                views.setTextViewText(R.id.widget_rate_usd_today_sub, "Vigente: Bs. " + decimalFormat.format(usdToday))
                views.setTextViewText(R.id.widget_rate_eur_tomorrow_main, "Bs. " + decimalFormat.format(eurToday))
                views.setTextViewText(R.id.widget_rate_eur_today_sub, "Vigente: Bs. " + decimalFormat.format(eurToday))
            }

            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The fixed code 300 gives this widget type its own open-app PendingIntent.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, 300, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent)

            val refreshIntent = Intent(context, TomorrowRatesWidgetProvider::class.java).apply {
                action = TomorrowRatesWidgetProvider.ACTION_REFRESH_WIDGET
            }
            // The 4000 offset on the widget id keeps these refresh codes apart from those of the
            // other two types.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId + 4000, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)

            // Each widget of this type receives the same texts, because they were all computed
            // once above the loop.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
