/*
 * Turns loosely written date strings into Spanish calendar text and answers a few weekday and
 * past-or-future questions. Three parsing stages are tried in order: ISO year-month-day, then
 * day/month/year with slash or dash, then free text holding a day number, a Spanish or English
 * month word and an optional year. formatToNaturalSpanishDate runs these stages and prints
 * "Weekday, D de mes de YYYY"; the tomorrow, weekday and compact functions call it and reshape its
 * output. parseToCalendar repeats the same stages but returns a midnight Calendar in a chosen time
 * zone, and the two comparison functions are built on it. The only shared state is the lookup
 * tables, which are only read, so calls need no particular order.
 */
package com.example.util

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object AppDateFormatter {

    /**
     * Used only to lowercase tokens before MONTH_MAP lookup, so capitalized or accented month
     * words such as "Diciembre" match their lowercase keys.
     */
    private val SPANISH_LOCALE = Locale("es", "ES")

    /**
     * Values are zero-based Calendar month indexes. The numeric keys only take effect in the
     * free-text scan once a day is already set: "5 3 2024" gives day 5, then "3" maps to 2
     * (March), then year 2024.
     */
    private val MONTH_MAP = mapOf(
        "enero" to 0, "ene" to 0, "january" to 0, "jan" to 0, "01" to 0, "1" to 0,
        "febrero" to 1, "feb" to 1, "february" to 1, "02" to 1, "2" to 1,
        "marzo" to 2, "mar" to 2, "march" to 2, "03" to 2, "3" to 2,
        "abril" to 3, "abr" to 3, "april" to 3, "apr" to 3, "04" to 3, "4" to 3,
        "mayo" to 4, "may" to 4, "05" to 4, "5" to 4,
        "junio" to 5, "jun" to 5, "june" to 5, "06" to 5, "6" to 5,
        "julio" to 6, "jul" to 6, "july" to 6, "07" to 6, "7" to 6,
        "agosto" to 7, "ago" to 7, "august" to 7, "aug" to 7, "08" to 7, "8" to 7,
        "septiembre" to 8, "sep" to 8, "sept" to 8, "september" to 8, "09" to 8, "9" to 8,
        "octubre" to 9, "oct" to 9, "october" to 9, "10" to 9,
        "noviembre" to 10, "nov" to 10, "november" to 10, "11" to 10,
        "diciembre" to 11, "dic" to 11, "december" to 11, "dec" to 11, "12" to 11
    )

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar.SUNDAY is 1.
     */
    private val DAY_NAMES = arrayOf("Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado")
    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 to 11.
     */
    private val MONTH_NAMES = arrayOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
    )

    /**
     * Formato: [Día de la semana], [Número] de [Mes] de [Año]
     */
    fun formatToNaturalSpanishDate(rawDate: String?, fallbackTimestamp: Long = System.currentTimeMillis()): String {
        // Null or blank input prints the fallback instant's date in the default time zone.
        if (rawDate.isNullOrBlank()) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = fallbackTimestamp
            return formatCalendar(cal)
        }

        val cleanDate = rawDate.trim()

        // A string already in natural form is returned with only its capitalization adjusted, and
        // the month word is not looked up in MONTH_MAP.
        if (cleanDate.matches(Regex("^(Lunes|Martes|Miércoles|Miercoles|Jueves|Viernes|Sábado|Sabado|Domingo),?\\s+\\d{1,2}\\s+de\\s+[a-zA-ZáéíóúÁÉÍÓÚ]+\\s+de\\s+\\d{4}$", RegexOption.IGNORE_CASE))) {
            return cleanSpanishCapitalization(cleanDate)
        }

        try {
            // Any text after the first ten characters, such as a time part, is ignored.
            if (cleanDate.matches(Regex("^\\d{4}-\\d{2}-\\d{2}.*"))) {
                val isoDatePart = cleanDate.substring(0, 10)
                val parts = isoDatePart.split("-")
                val yyyy = parts[0].toIntOrNull()
                val mm = parts[1].toIntOrNull()
                val dd = parts[2].toIntOrNull()
                if (yyyy != null && mm != null && dd != null) {
                    val cal = Calendar.getInstance()
                    // The lenient default Calendar rolls out-of-range fields over, so "2024-13-01"
                    // sets month index 12 and prints January 2025. The hour is set to noon, while
                    // the milliseconds keep their current value.
                    cal.set(yyyy, mm - 1, dd, 12, 0, 0)
                    return formatCalendar(cal)
                }
            }
        } catch (_: Exception) {}

        try {
            // Day comes first. "5-3-2024 10:00" is cut at the space, its dashes become slashes,
            // and it is read as 5 March 2024.
            if (cleanDate.matches(Regex("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{4}.*"))) {
                val clean = cleanDate.split(" ")[0].replace("-", "/")
                val parts = clean.split("/")
                val dd = parts[0].toIntOrNull()
                val mm = parts[1].toIntOrNull()
                val yyyy = parts[2].toIntOrNull()
                if (dd != null && mm != null && yyyy != null) {
                    val cal = Calendar.getInstance()
                    cal.set(yyyy, mm - 1, dd, 12, 0, 0)
                    return formatCalendar(cal)
                }
            }
        } catch (_: Exception) {}

        // Free-text stage: commas become spaces and the tokens are scanned once, with each slot
        // taking the first token that fits it.
        try {
            val parts = cleanDate.replace(",", " ")
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }

            var day: Int? = null
            var month: Int? = null
            var year: Int? = null

            for (part in parts) {
                val low = part.lowercase(SPANISH_LOCALE)
                // One- and two-digit tokens fill the day before they are tried as months. In
                // "martes 3 de marzo", "3" is the day, "de" matches nothing and "marzo" gives
                // month 2.
                if (day == null && part.matches(Regex("^\\d{1,2}$"))) {
                    day = part.toIntOrNull()
                } else if (year == null && part.matches(Regex("^\\d{4}$"))) {
                    year = part.toIntOrNull()
                } else if (month == null && MONTH_MAP.containsKey(low)) {
                    month = MONTH_MAP[low]
                }
            }

            if (day != null && month != null) {
                // With no four-digit token, the current year in the default time zone is used.
                val finalYear = year ?: Calendar.getInstance().get(Calendar.YEAR)
                val cal = Calendar.getInstance()
                cal.set(finalYear, month, day, 12, 0, 0)
                return formatCalendar(cal)
            }
        } catch (_: Exception) {}

        // When no stage yields a date, the fallback instant is printed, so this function returns a
        // date string for every input.
        val cal = Calendar.getInstance()
        cal.timeInMillis = fallbackTimestamp
        return formatCalendar(cal)
    }

    fun formatTomorrowSpanishDate(rawDateTomorrow: String?, baseTimestamp: Long = System.currentTimeMillis()): String {
        if (!rawDateTomorrow.isNullOrBlank()) {
            val natural = formatToNaturalSpanishDate(rawDateTomorrow, baseTimestamp)
            if (natural.isNotBlank()) return natural
        }
        val cal = Calendar.getInstance()
        cal.timeInMillis = baseTimestamp
        // Friday adds 3 days, Saturday adds 2 and every other day adds 1, so Friday, Saturday and
        // Sunday all lead to Monday.
        when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.FRIDAY -> cal.add(Calendar.DAY_OF_YEAR, 3)
            Calendar.SATURDAY -> cal.add(Calendar.DAY_OF_YEAR, 2)
            else -> cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return formatCalendar(cal)
    }

    fun extractDayOfWeek(dateString: String?): String {
        // Without input, today's weekday in the default time zone is returned.
        if (dateString.isNullOrBlank()) {
            val cal = Calendar.getInstance()
            return DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]
        }
        val fullNatural = formatToNaturalSpanishDate(dateString)
        // The weekday is the first word of the formatted date, with or without a comma after it.
        val dayName = fullNatural.substringBefore(",").substringBefore(" ").trim()
        return if (dayName.isNotEmpty()) dayName[0].uppercase() + dayName.substring(1) else dayName
    }

    /**
     * "Miércoles, 5 de marzo de 2024" splits on ", " into the weekday and the rest. Removing " de
     * " leaves "5 marzo 2024", giving "Mié, 5 Mar".
     */
    fun formatToCompactSpanishDate(rawDate: String?, fallbackTimestamp: Long = System.currentTimeMillis()): String {
        val natural = formatToNaturalSpanishDate(rawDate, fallbackTimestamp)
        val parts = natural.split(", ")
        // Pass-through text without ", " splits into one part and is returned unchanged.
        if (parts.size == 2) {
            val dayName = parts[0].take(3)
            val datePartParts = parts[1].replace(" de ", " ").split(" ")
            if (datePartParts.size >= 2) {
                val dayNum = datePartParts[0]
                val monthName = datePartParts[1].take(3).let {
                    if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it
                }
                return "$dayName, $dayNum $monthName"
            }
        }
        return natural
    }

    /**
     * Uses the same three stages as formatToNaturalSpanishDate but returns midnight with zero
     * milliseconds in timeZone, or null when nothing parses, with no fallback date.
     */
    fun parseToCalendar(rawDate: String?, timeZone: TimeZone = TimeZone.getTimeZone("America/Caracas")): Calendar? {
        if (rawDate.isNullOrBlank()) return null
        val cleanDate = rawDate.trim()
        try {
            if (cleanDate.matches(Regex("^\\d{4}-\\d{2}-\\d{2}.*"))) {
                val isoDatePart = cleanDate.substring(0, 10)
                val parts = isoDatePart.split("-")
                val yyyy = parts[0].toIntOrNull()
                val mm = parts[1].toIntOrNull()
                val dd = parts[2].toIntOrNull()
                if (yyyy != null && mm != null && dd != null) {
                    val cal = Calendar.getInstance(timeZone)
                    cal.set(yyyy, mm - 1, dd, 0, 0, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    return cal
                }
            }
        } catch (_: Exception) {}

        try {
            if (cleanDate.matches(Regex("^\\d{1,2}[/-]\\d{1,2}[/-]\\d{4}.*"))) {
                val clean = cleanDate.split(" ")[0].replace("-", "/")
                val parts = clean.split("/")
                val dd = parts[0].toIntOrNull()
                val mm = parts[1].toIntOrNull()
                val yyyy = parts[2].toIntOrNull()
                if (dd != null && mm != null && yyyy != null) {
                    val cal = Calendar.getInstance(timeZone)
                    cal.set(yyyy, mm - 1, dd, 0, 0, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    return cal
                }
            }
        } catch (_: Exception) {}

        try {
            val parts = cleanDate.replace(",", " ")
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }

            var day: Int? = null
            var month: Int? = null
            var year: Int? = null

            for (part in parts) {
                val low = part.lowercase(SPANISH_LOCALE)
                if (day == null && part.matches(Regex("^\\d{1,2}$"))) {
                    day = part.toIntOrNull()
                } else if (year == null && part.matches(Regex("^\\d{4}$"))) {
                    year = part.toIntOrNull()
                } else if (month == null && MONTH_MAP.containsKey(low)) {
                    month = MONTH_MAP[low]
                }
            }

            if (day != null && month != null) {
                // A missing year is taken from the current date in the requested time zone, not in
                // the default one.
                val finalYear = year ?: Calendar.getInstance(timeZone).get(Calendar.YEAR)
                val cal = Calendar.getInstance(timeZone)
                cal.set(finalYear, month, day, 0, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                return cal
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Depends only on today's weekday in timeZone. Friday, Saturday and Sunday all map to Monday,
     * and other days map to the next day.
     */
    fun getNextBusinessDayName(timeZone: TimeZone = TimeZone.getTimeZone("America/Caracas")): String {
        val cal = Calendar.getInstance(timeZone)
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY -> "Lunes"
            Calendar.MONDAY -> "Martes"
            Calendar.TUESDAY -> "Miércoles"
            Calendar.WEDNESDAY -> "Jueves"
            Calendar.THURSDAY -> "Viernes"
            else -> "Martes"
        }
    }

    /**
     * Compares the target's midnight with today's midnight in the same zone, so today gives false
     * and any later date gives true. Blank or unparseable input gives false.
     */
    fun isDateStrictlyInFuture(rawDate: String?, timeZone: TimeZone = TimeZone.getTimeZone("America/Caracas")): Boolean {
        if (rawDate.isNullOrBlank()) return false
        val targetCal = parseToCalendar(rawDate, timeZone) ?: return false
        val todayCal = Calendar.getInstance(timeZone)
        todayCal.set(Calendar.HOUR_OF_DAY, 0)
        todayCal.set(Calendar.MINUTE, 0)
        todayCal.set(Calendar.SECOND, 0)
        todayCal.set(Calendar.MILLISECOND, 0)
        return targetCal.timeInMillis > todayCal.timeInMillis
    }

    /**
     * Gives the opposite answer to isDateStrictlyInFuture for every parseable date. Blank or
     * unparseable input gives true, where that function gives false.
     */
    fun isDateTodayOrPast(rawDate: String?, timeZone: TimeZone = TimeZone.getTimeZone("America/Caracas")): Boolean {
        if (rawDate.isNullOrBlank()) return true
        val targetCal = parseToCalendar(rawDate, timeZone) ?: return true
        val todayCal = Calendar.getInstance(timeZone)
        todayCal.set(Calendar.HOUR_OF_DAY, 0)
        todayCal.set(Calendar.MINUTE, 0)
        todayCal.set(Calendar.SECOND, 0)
        todayCal.set(Calendar.MILLISECOND, 0)
        return targetCal.timeInMillis <= todayCal.timeInMillis
    }

    /**
     * Produces the "Weekday, D de mes de YYYY" text that the compact and weekday functions split
     * apart again. The day is written without a leading zero.
     */
    private fun formatCalendar(cal: Calendar): String {
        val dayOfWeekIndex = cal.get(Calendar.DAY_OF_WEEK) - 1
        val dayName = DAY_NAMES[dayOfWeekIndex]
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val monthName = MONTH_NAMES[cal.get(Calendar.MONTH)]
        val year = cal.get(Calendar.YEAR)
        return "$dayName, $day de $monthName de $year"
    }

    /**
     * Only the text before the first comma is capitalized and both halves are trimmed, so
     * "viernes,   5 de enero de 2024" becomes "Viernes, 5 de enero de 2024". Input without a comma
     * has only its first letter raised.
     */
    private fun cleanSpanishCapitalization(str: String): String {
        val parts = str.split(",", limit = 2)
        if (parts.size == 2) {
            val firstPart = parts[0].trim().let {
                if (it.isNotEmpty()) it[0].uppercase() + it.substring(1) else it
            }
            return "$firstPart, ${parts[1].trim()}"
        }
        return if (str.isNotEmpty()) str[0].uppercase() + str.substring(1) else str
    }
}
