/*
 * Fetches current exchange rates from three concurrent tasks and merges them into values held by
 * the caller. Two tasks call DolarApi, one for USD and one for EUR, and the third scrapes BCV.
 * refreshRatesFromSources reads and writes mutable Ref holders. fetchRatesFromApis fills those
 * holders from getter lambdas, runs the merge, and hands the results to setter lambdas. Results
 * are applied in a fixed order (USD, then EUR, then the scrape), so a usable scraped value
 * replaces the DolarApi one for today.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.remote.BcvScraper
import com.example.data.remote.NetworkClient
import com.example.util.AppDateFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Each holder is both input and output: it keeps its incoming value unless a result passes that
 * field's check, and anyApiSucceeded is only ever set to true here.
 */
internal suspend fun CoroutineScope.refreshRatesFromSources(
    bcvUsdToday: Ref.DoubleRef,
    anyApiSucceeded: Ref.BooleanRef,
    bcvEurToday: Ref.DoubleRef,
    bcvUsdTomorrow: Ref.ObjectRef<Double?>,
    bcvEurTomorrow: Ref.ObjectRef<Double?>,
    isTomorrowAvailable: Ref.BooleanRef,
    valueDateTomorrow: Ref.ObjectRef<String>,
    valueDateToday: Ref.ObjectRef<String?>,
) {
    // Each async catches its own exceptions and yields null, so one failing source leaves the
    // other results usable.
    val dolarUsdDeferred: Deferred<Pair<Double, String?>?> = async {
        try {
            val oficial = NetworkClient.dolarApiService.getDolarOficial()
            // Only null falls through to the next field: with promedio null and venta 36.4 the
            // rate is 36.4, but a promedio of 0.0 is kept and then fails the positive check.
            val rate = oficial.promedio ?: oficial.venta ?: oficial.compra
            if (rate != null && rate > 0.0) {
                return@async Pair(rate, oficial.fechaActualizacion)
            }
        } catch (e: Exception) {
            Log.e("ExchangeRateRepo", "Error fetching DolarApi USD Oficial: ${e.localizedMessage}")
        }
        // Fall back to the full list and pick the official entry
        try {
            val list = NetworkClient.dolarApiService.getAllDolares()
            // Matches by fuente or by nombre, ignoring case; with no match the rate is null and
            // the task yields null.
            val oficial = list.firstOrNull { it.fuente.equals("oficial", ignoreCase = true) || it.nombre.equals("Oficial", ignoreCase = true) }
            val rate = oficial?.promedio ?: oficial?.venta ?: oficial?.compra
            if (rate != null && rate > 0.0) {
                // This path carries no update date, so valueDateToday keeps its incoming value.
                return@async Pair(rate, null)
            }
        } catch (e: Exception) {
            Log.e("ExchangeRateRepo", "Error fetching DolarApi AllDolares: ${e.localizedMessage}")
        }
        return@async null
    }

    val dolarEurDeferred: Deferred<Double?> = async {
        try {
            val eur = NetworkClient.dolarApiService.getEuroOficial()
            val rate = eur.promedio ?: eur.venta ?: eur.compra
            return@async if (rate != null && rate > 0.0) rate else null
        } catch (e: Exception) {
            Log.e("ExchangeRateRepo", "Error fetching DolarApi EUR: ${e.localizedMessage}")
            return@async null
        }
    }

    val bcvScrapeDeferred: Deferred<BcvScraper.ScrapedBcvResult?> = async {
        try {
            BcvScraper.scrapeBcvRates(
                bcvUsdToday.element,
                bcvEurToday.element,
                bcvUsdTomorrow.element,
                bcvEurTomorrow.element,
                valueDateTomorrow.element,
            )
        } catch (e: Exception) {
            Log.e("ExchangeRateRepo", "Error scraping BCV: ${e.localizedMessage}")
            return@async null
        }
    }

    val usdResult = dolarUsdDeferred.await()
    if (usdResult != null) {
        bcvUsdToday.element = usdResult.first
        anyApiSucceeded.element = true
        usdResult.second?.takeUnless { it.isBlank() }?.let {
            valueDateToday.element = it
        }
    }

    val eurResult = dolarEurDeferred.await()
    if (eurResult != null) {
        bcvEurToday.element = eurResult
        anyApiSucceeded.element = true
    }

    // When the scrape yields null, every tomorrow holder keeps the value it came in with.
    val scrapedBcv = bcvScrapeDeferred.await()
    if (scrapedBcv != null) {
        // A fresh, positive tomorrow rate from the scrape wins; eurTomorrow is copied even when it
        // is null.
        if (scrapedBcv.isTomorrowAvailable && scrapedBcv.usdTomorrow != null && scrapedBcv.usdTomorrow > 0.0) {
            bcvUsdTomorrow.element = scrapedBcv.usdTomorrow
            bcvEurTomorrow.element = scrapedBcv.eurTomorrow
            isTomorrowAvailable.element = true
            valueDateTomorrow.element = scrapedBcv.valueDateTomorrow
            anyApiSucceeded.element = true
        } else if (
            bcvUsdTomorrow.element != null &&
            (bcvUsdTomorrow.element ?: 0.0) > 0.0 &&
            valueDateTomorrow.element.isNotBlank() &&
            !AppDateFormatter.isDateTodayOrPast(valueDateTomorrow.element)
        ) {
            // Otherwise a tomorrow rate already held stays available only while its value date is
            // later than today.
            isTomorrowAvailable.element = true
        } else {
            // With neither a fresh rate nor a still-future one, all tomorrow state is cleared,
            // with an empty string as the date.
            bcvUsdTomorrow.element = null
            bcvEurTomorrow.element = null
            isTomorrowAvailable.element = false
            valueDateTomorrow.element = ""
        }

        // Scraped today values replace the DolarApi ones only when positive, and EUR only
        // alongside a positive USD: a scrape of 36.6 USD and 0.0 EUR keeps the DolarApi euro.
        if (scrapedBcv.usdToday > 0.0) {
            bcvUsdToday.element = scrapedBcv.usdToday
            if (scrapedBcv.eurToday > 0.0) {
                bcvEurToday.element = scrapedBcv.eurToday
            }
            anyApiSucceeded.element = true
        }

        // A non-blank scraped date replaces any date set from DolarApi's fechaActualizacion above.
        if (scrapedBcv.valueDateToday.isNotBlank()) {
            valueDateToday.element = scrapedBcv.valueDateToday
        }
    }
}

/**
 * Joins refreshRates' getters and setters to refreshRatesFromSources: the holders start from the
 * getters, and once the sources are done every setter gets its holder's value. The USD and EUR
 * setters are called only when a source succeeded, so they alone carry that success back.
 */
internal suspend fun CoroutineScope.fetchRatesFromApis(
    getUsdToday: () -> Double,
    getAnySucceeded: () -> Boolean,
    getEurToday: () -> Double,
    getUsdTomorrow: () -> Double?,
    getEurTomorrow: () -> Double?,
    getTomorrowAvailable: () -> Boolean,
    getValueDateTomorrow: () -> String,
    getValueDateToday: () -> String,
    setUsdToday: (Double) -> Unit,
    setEurToday: (Double) -> Unit,
    setUsdTomorrow: (Double?) -> Unit,
    setEurTomorrow: (Double?) -> Unit,
    setTomorrowAvailable: (Boolean) -> Unit,
    setValueDateTomorrow: (String) -> Unit,
    setValueDateToday: (String) -> Unit,
) {
    // Mutable boxes let refreshRatesFromSources write results that can be read back here after it
    // returns.
    val usdToday = Ref.DoubleRef().apply { element = getUsdToday() }
    val anySucceeded = Ref.BooleanRef().apply { element = getAnySucceeded() }
    val eurToday = Ref.DoubleRef().apply { element = getEurToday() }
    val usdTomorrow = Ref.ObjectRef<Double?>().apply { element = getUsdTomorrow() }
    val eurTomorrow = Ref.ObjectRef<Double?>().apply { element = getEurTomorrow() }
    val tomorrowAvailable = Ref.BooleanRef().apply { element = getTomorrowAvailable() }
    val valueDateTomorrow = Ref.ObjectRef<String>().apply { element = getValueDateTomorrow() }
    val valueDateToday = Ref.ObjectRef<String?>().apply { element = getValueDateToday() }
    refreshRatesFromSources(usdToday, anySucceeded, eurToday, usdTomorrow, eurTomorrow, tomorrowAvailable, valueDateTomorrow, valueDateToday)
    if (anySucceeded.element) {
        setUsdToday(usdToday.element)
        setEurToday(eurToday.element)
    }
    // The tomorrow fields are passed back whether or not any source succeeded, because the merge
    // may have kept, replaced or cleared them.
    setUsdTomorrow(usdTomorrow.element)
    setEurTomorrow(eurTomorrow.element)
    setTomorrowAvailable(tomorrowAvailable.element)
    setValueDateTomorrow(valueDateTomorrow.element)
    valueDateToday.element?.let(setValueDateToday)
}
