package com.example.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TomorrowRatesWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The update runs in a coroutine that outlives this call, so onUpdate returns before any
        // widget is redrawn; goAsync keeps the broadcast, and with it the process, alive until the
        // redraw is done. It gives null when onUpdate is called outside a broadcast.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                WidgetUpdateHelper.updateTomorrowRatesWidgetsInternal(context, appWidgetManager, appWidgetIds)
            } finally {
                pendingResult?.finish()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first keeps the standard widget broadcasts routed to onUpdate. The refresh
        // action is handled on top of that.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH_WIDGET) {
            Toast.makeText(context, "Sincronizando tasa de mañana BCV...", Toast.LENGTH_SHORT).show()
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    WidgetUpdateHelper.refreshRatesAndWidgets(context)
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }

    companion object {
        /**
         * The refresh intent sent by the widget must carry exactly this action string.
         */
        const val ACTION_REFRESH_WIDGET = "com.example.tasaya.ACTION_REFRESH_TOMORROW_RATES_WIDGET"
    }
}
