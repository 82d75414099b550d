/*
 * Holds one currency's exchange rate for today and, optionally, for tomorrow, along with the raw
 * value-date strings and the update timestamp, and turns them into display text. Each
 * today-or-tomorrow accessor takes a RateMode and uses the tomorrow data only when the mode is
 * TOMORROW and isTomorrowAvailable is set. Date text comes from AppDateFormatter, which also
 * receives lastUpdatedTimestamp. Day names are resolved in three steps: AppDateFormatter, then
 * this class's own string parsing, then a calendar or next-business-day fallback. The short-label
 * helpers then map those names to Spanish abbreviations.
 */
package com.example.data.model

import com.example.util.AppDateFormatter
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class ExchangeRate(
    val currency: CurrencyType,
    val rateToday: Double,
    val rateTomorrow: Double? = null,
    val isTomorrowAvailable: Boolean = false,
    val valueDateToday: String = "",
    val valueDateTomorrow: String = "",
    val changePercent: Double = 0.0,
    val lastUpdatedTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * Always returns rateToday, whatever RateMode is in use elsewhere.
     */
    val rate: Double get() = rateToday

    fun getEffectiveRate(mode: RateMode): Double {
        // Tomorrow's rate needs all four checks, so a non-positive or null rateTomorrow falls back
        // to today. For example, rateTomorrow = 0.0 with the flag set still returns rateToday.
        return if (mode == RateMode.TOMORROW && isTomorrowAvailable && rateTomorrow != null && rateTomorrow > 0.0) {
            rateTomorrow
        } else {
            rateToday
        }
    }

    fun getFormattedDate(mode: RateMode = RateMode.TODAY): String {
        // Only the mode and the flag are checked here, not rateTomorrow. The tomorrow date can
        // therefore be shown while getEffectiveRate returns today's rate.
        return if (mode == RateMode.TOMORROW && isTomorrowAvailable) {
            formattedDateTomorrow
        } else {
            formattedDateToday
        }
    }

    fun getCompactFormattedDate(mode: RateMode = RateMode.TODAY): String {
        val targetRaw = if (mode == RateMode.TOMORROW && isTomorrowAvailable) {
            valueDateTomorrow
        } else {
            valueDateToday
        }
        return AppDateFormatter.formatToCompactSpanishDate(targetRaw, lastUpdatedTimestamp)
    }

    val formattedDateToday: String get() = AppDateFormatter.formatToNaturalSpanishDate(valueDateToday, lastUpdatedTimestamp)
    val formattedDateTomorrow: String get() = AppDateFormatter.formatTomorrowSpanishDate(valueDateTomorrow, lastUpdatedTimestamp)

    fun formattedRate(mode: RateMode = RateMode.TODAY): String {
        // DecimalFormat takes its separators from the default locale, so 1234.5 renders as
        // "1,234.50 VES" under an English locale.
        val formatter = DecimalFormat("#,##0.00")
        val effectiveRate = getEffectiveRate(mode)
        return "${formatter.format(effectiveRate)} VES"
    }

    /**
     * Ignores isTomorrowAvailable and formats any non-null value, including 0.0.
     */
    fun formattedTomorrowRate(): String {
        val formatter = DecimalFormat("#,##0.00")
        return if (rateTomorrow != null) {
            "${formatter.format(rateTomorrow)} VES"
        } else {
            "No disponible"
        }
    }

    fun extractTomorrowDayName(): String {
        if (isTomorrowAvailable && valueDateTomorrow.isNotBlank()) {
            val parsed = AppDateFormatter.extractDayOfWeek(valueDateTomorrow)
            if (parsed.isNotBlank()) return parsed
            
            // Fallback for legacy formats or raw strings
            val parsedLegacy = parseDayNameFromDateString(valueDateTomorrow)
            if (parsedLegacy.isNotBlank()) return parsedLegacy
        }
        // Reached when the flag is off, the date is blank, or both parsers return blank.
        return AppDateFormatter.getNextBusinessDayName() // Fallback: next business day
    }

    fun extractTodayDayName(): String {
        val parsed = AppDateFormatter.extractDayOfWeek(valueDateToday)
        if (parsed.isNotBlank()) return parsed
        
        val parsedLegacy = parseDayNameFromDateString(valueDateToday)
        if (parsedLegacy.isNotBlank()) return parsedLegacy
        
        // Uses the device's current date. Saturday and Sunday map to Friday, and the else branch
        // covers any value outside the seven constants.
        val cal = Calendar.getInstance()
        // Weekends fall back to Friday
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "Lunes"
            Calendar.TUESDAY -> "Martes"
            Calendar.WEDNESDAY -> "Miércoles"
            Calendar.THURSDAY -> "Jueves"
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY -> "Viernes"
            else -> "Vigente"
        }
    }

    fun extractTodayShortDay(): String {
        return toShortDayAbbr(extractTodayDayName())
    }

    fun extractTomorrowShortDay(): String {
        return toShortDayAbbr(extractTomorrowDayName())
    }

    fun extractTomorrowShortDate(): String {
        val day = extractTomorrowDayName()
        // With no raw date, no day number can be extracted, so only the name or a generic label is
        // returned.
        if (valueDateTomorrow.isBlank()) return if (day.isNotBlank()) "del $day" else "Próxima"
        
        // Attempts to extract a day such as "04" or "15" from metadata like "04/07/2026", "2026-07-04" or "VALOR: 15"
        val dayNumMatch = Regex("^\\d{4}-\\d{2}-(\\d{2})|\\b(\\d{1,2})\\b").find(valueDateTomorrow)
        // Group 1 is empty when the second alternative matched, so group 2 is used. For
        // "2026-07-04" with the day "Viernes", the result is "Viernes 04".
        val dayNum = dayNumMatch?.groupValues?.let { it[1].ifEmpty { it[2] } }
        
        return when {
            day.isNotBlank() && dayNum != null -> "$day $dayNum"
            day.isNotBlank() -> day
            else -> valueDateTomorrow.take(15) // fallback to raw date snippets
        }
    }

    companion object {
        fun toShortDayAbbr(dayName: String?): String {
            if (dayName.isNullOrBlank()) return "HOY"
            // Matching is by prefix, in order. "mi" and "mé" catch both spellings of Wednesday,
            // and any unknown name is cut to its first four uppercase characters, e.g. "Vigente"
            // becomes "VIGE".
            val clean = dayName.trim().lowercase(Locale("es", "ES"))
            return when {
                clean.startsWith("lun") -> "LUN"
                clean.startsWith("mar") -> "MAR"
                clean.startsWith("mi") || clean.startsWith("mé") -> "MIÉ"
                clean.startsWith("jue") -> "JUE"
                clean.startsWith("vie") -> "VIER"
                clean.startsWith("sáb") || clean.startsWith("sab") -> "SÁB"
                clean.startsWith("dom") -> "DOM"
                else -> dayName.uppercase().take(4)
            }
        }

        fun parseDayNameFromDateString(dateString: String?): String {
            if (dateString.isNullOrBlank()) return ""
            val clean = dateString.trim()
            
            // 1. Direct day name extraction
            val daysOfWeek = listOf("Lunes", "Martes", "Miércoles", "Miercoles", "Jueves", "Viernes", "Sábado", "Sabado", "Domingo")
            // This is a substring search, so the first listed day found anywhere in the string
            // wins. Unaccented spellings are normalized to the accented form.
            for (day in daysOfWeek) {
                if (clean.contains(day, ignoreCase = true)) {
                    return if (day.equals("Miercoles", ignoreCase = true)) {
                        "Miércoles"
                    } else if (day.equals("Sabado", ignoreCase = true)) {
                        "Sábado"
                    } else {
                        day.replaceFirstChar { it.uppercase() }
                    }
                }
            }
            
            // 2. Try parsing date patterns
            try {
                // Only the first ten characters are parsed. The Spanish "EEEE" pattern yields the
                // full weekday name, which is then capitalized. A parse failure is swallowed and
                // the method ends with "".
                if (clean.matches(Regex("\\d{4}-\\d{2}-\\d{2}.*"))) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale("es", "ES"))
                    val date = sdf.parse(clean.substring(0, 10))
                    if (date != null) {
                        val formatter = SimpleDateFormat("EEEE", Locale("es", "ES"))
                        val dayStr = formatter.format(date)
                        return dayStr.replaceFirstChar { it.uppercase() }
                    }
                } else if (clean.matches(Regex("\\d{2}/\\d{2}/\\d{4}.*"))) {
                    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("es", "ES"))
                    val date = sdf.parse(clean.substring(0, 10))
                    if (date != null) {
                        val formatter = SimpleDateFormat("EEEE", Locale("es", "ES"))
                        val dayStr = formatter.format(date)
                        return dayStr.replaceFirstChar { it.uppercase() }
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
            
            // Empty output tells callers to move on to their next fallback.
            return ""
        }
    }
}
