/*
 * Builds and posts the app's rate-change, price-goal and test notifications, and cancels them by
 * category. Each rate or alert sender follows the same order: it checks the runtime permission and
 * a per-category preference, re-registers the channels, builds a PendingIntent to MainActivity,
 * formats the rates with the shared df and posts under an ID. The channel IDs tie each
 * notification to a channel created in createNotificationChannels. The notification IDs let a
 * newer notice replace the previous one of its kind. cancelChannelNotifications relies on these
 * same IDs, so the constants and the cancel keys must change together.
 */
package com.example.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.data.model.CurrencyType
import java.text.DecimalFormat

/**
 * Stateless apart from the shared df formatter, so every method can be called from any Context
 * without setup.
 */
object NotificationHelper {

    /**
     * These channel ID strings are stored by Android, so renaming one registers a fresh channel,
     * and any settings the user gave the old ID do not carry over.
     */
    const val CHANNEL_ID_BCV = "bcv_rates_channel"
    const val CHANNEL_ID_TOMORROW = "bcv_tomorrow_channel"
    const val CHANNEL_ID_USDT = "usdt_p2p_channel"
    const val CHANNEL_ID_PAR = "paralelo_rate_channel"
    const val CHANNEL_ID_PRICE_ALERTS = "price_alerts_channel"

    /**
     * Each rate category reuses one fixed ID, so a new notice replaces the previous one of its
     * kind instead of stacking. The values only need to stay distinct from each other.
     */
    private const val NOTIFICATION_ID_BCV = 1002
    private const val NOTIFICATION_ID_TOMORROW = 1001
    private const val NOTIFICATION_ID_USDT = 1003
    private const val NOTIFICATION_ID_PAR = 1004
    /**
     * Price alerts use 2000 plus the currency ordinal, and tomorrow-rate alerts use 2020 plus the
     * ordinal. The two ranges stay apart only while CurrencyType has at most 20 entries.
     */
    private const val NOTIFICATION_ID_PRICE_ALERT_BASE = 2000

    /**
     * Always two decimals with group separators, using the default locale's symbols. For example,
     * 1234.567 becomes 1,234.57 and 36.5 becomes 36.50 in a locale that uses comma grouping.
     */
    private val df = DecimalFormat("#,##0.00")

    // Verifica si TasaYa tiene permisos para mandar notificaciones.
    fun hasPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Every sender except the
        // test one returns early when this is false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true // Antes de Android 13, las notificaciones venian activadas por defecto.
        }
    }

    // Crea los canales para que Android 8.0+ muestre las notificaciones correctamente.
    fun createNotificationChannels(context: Context) {
        // Creating a channel that already exists only refreshes its name and description, and
        // importance keeps what the user set. That makes the repeated calls at the top of each
        // sender harmless. Below API 26 nothing is registered and the builders' channel IDs are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            val tomorrowChannel = NotificationChannel(
                CHANNEL_ID_TOMORROW,
                "Tasa Mañana Oficial BCV (USD / EUR)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones automáticas cuando el BCV publica las tasas oficiales de USD y EUR para la siguiente jornada."
                enableLights(true)
                enableVibration(true)
            }

            val bcvChannel = NotificationChannel(
                CHANNEL_ID_BCV,
                "Cotizaciones Oficiales BCV",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos de cambio en las tasas oficiales vigentes del Dólar y Euro BCV."
                enableLights(true)
                enableVibration(true)
            }

            val usdtChannel = NotificationChannel(
                CHANNEL_ID_USDT,
                "USDT Binance P2P",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Variaciones y cotizaciones del mercado P2P en tiempo real."
                enableLights(true)
                enableVibration(true)
            }

            // This is the only channel at default importance and without lights or vibration. It
            // matches the PRIORITY_DEFAULT used in sendParaleloNotification, since on API 26+ the
            // channel's importance governs and the builder priority applies only to older
            // versions.
            val parChannel = NotificationChannel(
                CHANNEL_ID_PAR,
                "Mercado Paralelo / EnParaleloVzla",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Avisos del promedio publicado a las 9:00 AM y 1:00 PM."
            }

            val alertsChannel = NotificationChannel(
                CHANNEL_ID_PRICE_ALERTS,
                "Metas de Precio Objetivo",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos cuando una cotización alcanza o cruza tus metas personalizadas."
                enableLights(true)
                enableVibration(true)
            }

            // All five channels are registered in one call, so a sender on any channel finds its
            // channel present.
            manager.createNotificationChannels(listOf(tomorrowChannel, bcvChannel, usdtChannel, parChannel, alertsChannel))
        }
    }

    // Notifica sobre las cotizaciones oficiales del BCV para la siguiente jornada.
    fun sendTomorrowRateNotification(
        context: Context,
        usdRateTomorrow: Double,
        eurRateTomorrow: Double? = null,
        fechaValor: String?
    ) {
        // Returns silently when either check fails, so callers cannot tell a suppressed notice
        // from a posted one.
        if (!hasPermission(context) || !NotificationPreferencesHelper.isTomorrowAllowed(context)) return

        createNotificationChannels(context)

        // NEW_TASK with CLEAR_TASK restarts MainActivity in a fresh task, so it reads the
        // SELECT_RATE_MODE extra on creation.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SELECT_RATE_MODE", "TOMORROW")
        }
        // Intent equality ignores extras, so with FLAG_UPDATE_CURRENT a shared request code would
        // overwrite another sender's mode extra. That is why each sender uses its own code: 105,
        // 101, 102 and 103.
        val pendingIntent = PendingIntent.getActivity(
            context,
            105,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedUsd = df.format(usdRateTomorrow)
        // A null, zero or negative EUR rate is dropped from both the short and the expanded text
        // rather than shown as 0.00.
        val formattedEur = if (eurRateTomorrow != null && eurRateTomorrow > 0.0) {
            df.format(eurRateTomorrow)
        } else {
            null
        }

        // Only a null or empty date triggers this fallback. The expanded text below uses a different
        // fallback phrase.
        val safeFecha = if (fechaValor.isNullOrEmpty()) "Próxima jornada" else fechaValor

        // For example, usd 36.5, eur 39.8 and a null date give "USD: 36.50 Bs. | EUR: 39.80 Bs.
        // (Próxima jornada)".
        val contentText = if (formattedEur != null) {
            "USD: $formattedUsd Bs. | EUR: $formattedEur Bs. ($safeFecha)"
        } else {
            "USD: $formattedUsd Bs. ($safeFecha)"
        }

        val bigTextStyle = NotificationCompat.BigTextStyle().bigText(
            "El Banco Central de Venezuela (BCV) acaba de publicar las tasas oficiales para la próxima jornada:\n\n" +
                    "• 🇺🇸 USD Mañana: $formattedUsd Bs.\n" +
                    (if (formattedEur != null) "• 🇪🇺 EUR Mañana: $formattedEur Bs.\n" else "") +
                    "• 📅 Fecha Valor: ${if (fechaValor.isNullOrEmpty()) "Siguiente día hábil" else fechaValor}\n\n" +
                    "Toca aquí para calcular y presupuestar con las nuevas tasas en TasaYa."
        )

        // PRIORITY_HIGH only affects devices below API 26; on newer ones the channel's
        // IMPORTANCE_HIGH applies.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_TOMORROW)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🏛️ Nueva tasa BCV para mañana (USD / EUR)")
            .setContentText(contentText)
            .setStyle(bigTextStyle)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Any exception from notify is printed and swallowed, so a posting failure never
        // propagates to the caller.
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_TOMORROW, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // envía la notificación del cambio en la tasa BCV y abre la calculadora al tocarla.
    fun sendBcvNotification(
        context: Context,
        usdRate: Double,
        eurRate: Double,
        oldUsdRate: Double? = null
    ) {
        // Same guard as the tomorrow sender but keyed to the BCV preference, and the same
        // restart-with-mode intent follows with mode BCV.
        if (!hasPermission(context) || !NotificationPreferencesHelper.isBcvAllowed(context)) return

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SELECT_RATE_MODE", "BCV")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            101,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedUsd = df.format(usdRate)
        val formattedEur = df.format(eurRate)

        // The expanded text ends either with the previous USD rate or with a tap hint, never both.
        // An oldUsdRate of 36.1 adds "Tasa USD anterior: 36.10 Bs.", while null or a value of 0 or
        // less shows the hint instead.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_BCV)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🏛️ Tasas Oficiales BCV Actualizadas")
            .setContentText("USD: $formattedUsd Bs. | EUR: $formattedEur Bs.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "El Banco Central de Venezuela ha actualizado sus cotizaciones oficiales vigentes:\n\n" +
                        "• USD: $formattedUsd Bs.\n" +
                        "• EUR: $formattedEur Bs.\n\n" +
                        (if (oldUsdRate != null && oldUsdRate > 0.0) "Tasa USD anterior: ${df.format(oldUsdRate)} Bs.\n\n" else "Toca para abrir la calculadora y actualizar tus cuentas.")
            ))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_BCV, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // envía la notificación de la variación en la tasa USDT P2P.
    fun sendUsdtNotification(
        context: Context,
        usdtRate: Double,
        oldUsdtRate: Double? = null
    ) {
        if (!hasPermission(context) || !NotificationPreferencesHelper.isUsdtAllowed(context)) return

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // USDT opens the same PARALELO mode as sendParaleloNotification. The request codes
            // differ (102 and 103), so both pending intents exist side by side.
            putExtra("SELECT_RATE_MODE", "PARALELO")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            102,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedUsdt = df.format(usdtRate)

        // A positive oldUsdtRate adds a "Valor anterior" line; otherwise the tap hint is appended,
        // as in the BCV sender.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_USDT)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("⚡ USDT Binance P2P Actualizado")
            .setContentText("Cotización: $formattedUsdt Bs. / USDT")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Nueva cotización promedio en el mercado P2P de Binance:\n\n" +
                        "• 1 USDT = $formattedUsdt Bs.\n" +
                        (if (oldUsdtRate != null && oldUsdtRate > 0.0) "• Valor anterior: ${df.format(oldUsdtRate)} Bs.\n\n" else "\nToca para convertir montos con la tasa P2P en vivo.")
            ))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_USDT, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // envía la notificación del promedio del mercado paralelo.
    fun sendParaleloNotification(
        context: Context,
        parRate: Double,
        oldParRate: Double? = null
    ) {
        if (!hasPermission(context) || !NotificationPreferencesHelper.isParaleloAllowed(context)) return

        createNotificationChannels(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("SELECT_RATE_MODE", "PARALELO")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            103,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedPar = df.format(parRate)

        // Uses PRIORITY_DEFAULT to match the channel's default importance on devices below API 26.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_PAR)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("📊 Mercado Paralelo Actualizado")
            .setContentText("Promedio: $formattedPar Bs.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Nueva actualización de cotizaciones del mercado no oficial:\n\n" +
                        "• Promedio Paralelo: $formattedPar Bs.\n" +
                        (if (oldParRate != null && oldParRate > 0.0) "• Valor previo: ${df.format(oldParRate)} Bs.\n\n" else "\nToca para abrir la calculadora de TasaYa.")
            ))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_PAR, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Notifica cuando la tasa de una divisa alcanza el precio objetivo del usuario.
    fun sendPriceAlertNotification(
        context: Context,
        currency: CurrencyType,
        currentRate: Double,
        targetRate: Double,
        condition: AlertCondition
    ) {
        if (!hasPermission(context) || !NotificationPreferencesHelper.isPriceAlertsAllowed(context)) return

        createNotificationChannels(context)

        // One slot per currency, so a later alert for the same currency replaces the earlier one.
        // For example, ordinal 2 gives 2002. The ID also serves as the request code, and
        // reordering CurrencyType entries shifts these IDs.
        val notificationId = NOTIFICATION_ID_PRICE_ALERT_BASE + currency.ordinal

        // No flags or extras, so tapping opens MainActivity without selecting a rate mode.
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedCurrent = df.format(currentRate)
        val formattedTarget = df.format(targetRate)

        // Anything other than ABOVE_OR_EQUAL takes the "below" wording, which covers
        // BELOW_OR_EQUAL, the only other value.
        val conditionLabel = if (condition == AlertCondition.ABOVE_OR_EQUAL) "alcanzó o superó" else "cayó por debajo de"

        val builder = NotificationCompat.Builder(context, CHANNEL_ID_PRICE_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🎯 ¡Meta de precio alcanzada! (${currency.displayName})")
            .setContentText("Cotización actual: $formattedCurrent Bs. ($conditionLabel $formattedTarget Bs.)")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Tu alerta de precio para ${currency.displayName} se ha activado:\n\n" +
                        "• Cotización actual: $formattedCurrent Bs.\n" +
                        "• Meta configurada: $formattedTarget Bs. (${conditionLabel})\n\n" +
                        "Toca para abrir TasaYa y aprovechar esta oportunidad."
            ))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Notifica específicamente sobre las metas de precio configuradas con cotizaciones de Tasa Mañana.
    fun sendTomorrowPriceAlertNotification(
        context: Context,
        currency: CurrencyType,
        tomorrowRate: Double,
        targetRate: Double,
        condition: AlertCondition,
        dayName: String,
        valueDate: String
    ) {
        if (!hasPermission(context) || !NotificationPreferencesHelper.isPriceAlertsAllowed(context)) return

        createNotificationChannels(context)

        // Usamos un ID de notificación ligeramente distinto para evitar sobreescribir otras notificaciones de precio
        val notificationId = NOTIFICATION_ID_PRICE_ALERT_BASE + 20 + currency.ordinal

        // The offset of 20 keeps this out of sendPriceAlertNotification's slot. For example,
        // ordinal 2 gives 2022, used both as the notification ID and as the request code.
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val formattedTomorrow = df.format(tomorrowRate)
        val formattedTarget = df.format(targetRate)

        // The wording differs from the current-rate alert, so the two alerts for one currency read
        // differently even when both fire.
        val conditionLabel = if (condition == AlertCondition.ABOVE_OR_EQUAL) "superó" else "está por debajo de"

        // The day text prefers dayName, then valueDate, and falls back to "la siguiente jornada"
        // only when both are empty.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_PRICE_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🔮 Meta en Tasa de Mañana (${currency.displayName})")
            .setContentText("Tasa oficial anunciada: $formattedTomorrow Bs. ($conditionLabel $formattedTarget Bs.)")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "La tasa fijada por el BCV para ${if (dayName.isEmpty()) if (valueDate.isEmpty()) "la siguiente jornada" else valueDate else dayName} cumple tu meta:\n\n" +
                        "• Tasa Mañana (${currency.displayName}): $formattedTomorrow Bs.\n" +
                        "• Tu Meta: $formattedTarget Bs. ($conditionLabel)\n\n" +
                        "Toca para realizar conversiones anticipadas."
            ))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // envía una notificación de prueba para confirmar el correcto funcionamiento del sistema.
    fun sendTestPriceAlertNotification(context: Context) {
        // Skips the permission and preference checks, so it is attempted even when price alerts
        // are disabled. Any failure from a missing runtime permission ends in the catch below.
        createNotificationChannels(context)
        
        // There is no content intent, so tapping this notice opens nothing.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_PRICE_ALERTS)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("🔔 Notificaciones TasaYa activas")
            .setContentText("Avisos de BCV (USD/EUR), USDT Binance P2P y Tasas de Mañana configurados correctamente.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "El sistema de notificaciones en tiempo real y segundo plano está listo. " +
                "Recibirás avisos automáticos cuando el BCV publique cotizaciones oficiales o tasas de la próxima jornada."
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        try {
            // ID 9999 lies outside every other range, so only cancelAll removes it and the
            // "alerts" key does not.
            NotificationManagerCompat.from(context).notify(9999, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Cancela las notificaciones de un canal específico; sin canal o con uno desconocido, las cancela todas.
    fun cancelChannelNotifications(context: Context, channel: String? = null) {
        // The keys are the short words matched below, not the CHANNEL_ID constants. Passing
        // CHANNEL_ID_BCV, for instance, falls to the else branch and clears every notification.
        try {
            val nm = NotificationManagerCompat.from(context)
            if (channel != null) {
                when (channel) {
                    "bcv" -> nm.cancel(NOTIFICATION_ID_BCV)
                    "usdt" -> nm.cancel(NOTIFICATION_ID_USDT)
                    "paralelo" -> nm.cancel(NOTIFICATION_ID_PAR)
                    "tomorrow" -> nm.cancel(NOTIFICATION_ID_TOMORROW)
                    "alerts" -> {
                        // The inclusive range covers ordinals 0 to 10, clearing IDs 2000–2010 and
                        // 2020–2030. Alerts for currencies with a higher ordinal stay posted.
                        for (i in 0..10) {
                            nm.cancel(NOTIFICATION_ID_PRICE_ALERT_BASE + i)
                            nm.cancel(NOTIFICATION_ID_PRICE_ALERT_BASE + 20 + i)
                        }
                    }
                    else -> nm.cancelAll()
                }
            } else {
                // A null key also clears the 9999 test notice along with everything else the app
                // has posted.
                nm.cancelAll()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
