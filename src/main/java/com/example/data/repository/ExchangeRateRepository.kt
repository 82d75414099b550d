/*
 * Keeps the locally stored exchange rates and their change history current by merging stored
 * values, remote quotes and hard-coded defaults. refreshRates reads the stored rows first,
 * promotes a due tomorrow rate, lets fetchRatesFromApis update its working values through getter
 * and setter closures, and then tries a second BCV source if nothing arrived. It computes change
 * percentages, writes the rows and appends history. refreshUsdtOnly and updateCustomRate each
 * rewrite a single row. Every history write goes through the optional historyDao, so all history
 * steps do nothing when it is absent.
 */
package com.example.data.repository

import com.example.data.local.ExchangeRateDao
import com.example.data.local.ExchangeRateEntity
import com.example.data.local.RateHistoryEntity
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import com.example.data.remote.NetworkClient
import com.example.util.AppDateFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class ExchangeRateRepository(
    private val dao: ExchangeRateDao,
    private val historyDao: com.example.data.local.RateHistoryDao? = null
) {
    val ratesFlow: Flow<List<ExchangeRate>> = FallbackRatesFlow(dao.getAllRates())

    /**
     * This is null when the repository was built without a history DAO, so observers must handle a
     * missing stream.
     */
    val rateHistoryFlow = historyDao?.getAllHistory()

    suspend fun refreshRates(): List<ExchangeRate> = withContext(Dispatchers.IO) {
        val currentTimestamp = System.currentTimeMillis()
        // A new SimpleDateFormat is created on each call with the device locale; "hh:mm a" below
        // is a 12-hour clock with an AM/PM marker.
        val currentDateStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(currentTimestamp))
        val currentTimeStr = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(currentTimestamp))
        
        // Pull real database entities before remote sync
        val dbEntitiesBefore = dao.getAllRatesList()
        // The stored rows are captured once here. They seed the working values, act as the
        // baseline for change percentages, and are returned unchanged when every fetch fails.
        val dbUsdBefore = dbEntitiesBefore.find { it.currencyCode == CurrencyType.USD.code }
        val dbEurBefore = dbEntitiesBefore.find { it.currencyCode == CurrencyType.EUR.code } 
        val dbUsdtBefore = dbEntitiesBefore.find { it.currencyCode == CurrencyType.USDT.code }

        // Start from the stored values, falling back to defaults
        var currentUsdBcv = if (dbUsdBefore != null && dbUsdBefore.rateToday > 100.0) dbUsdBefore.rateToday else 771.07
        var currentUsdTomorrow: Double? = if (dbUsdBefore != null && dbUsdBefore.rateTomorrow?.let { it > 100.0 } == true) dbUsdBefore.rateTomorrow else null
        var isTomorrowRateAvailable = dbUsdBefore?.isTomorrowAvailable ?: false
        // A missing or empty stored value date falls back to today's formatted date.
        var currentValueDateToday = dbUsdBefore?.valueDateToday?.ifEmpty { currentDateStr } ?: currentDateStr
        var currentValueDateTomorrow = dbUsdBefore?.valueDateTomorrow ?: ""

        var currentEurBcv = if (dbEurBefore != null && dbEurBefore.rateToday > 100.0) dbEurBefore.rateToday else 889.45
        var currentEurTomorrow: Double? = if (dbEurBefore != null && dbEurBefore.rateTomorrow?.let { it > 100.0 } == true) dbEurBefore.rateTomorrow else null
        
        // CLEANUP AND ACTIVATE FUTURE QUOTE IF ITS DATE HAS ARRIVED
        if (currentValueDateTomorrow.isNotBlank() && AppDateFormatter.isDateTodayOrPast(currentValueDateTomorrow)) {
            android.util.Log.d("ExchangeRateRepo", "Future rate date '$currentValueDateTomorrow' is now active today or past. Clearing future rate slot.")
            // Convert tomorrow values to today values
            if (currentUsdTomorrow != null && currentUsdTomorrow!! > 0.0) {
                currentUsdBcv = currentUsdTomorrow!!
                // Only the USD branch moves the value date, so EUR takes its promoted rate without
                // changing the shared date.
                currentValueDateToday = currentValueDateTomorrow
            }
            if (currentEurTomorrow != null && currentEurTomorrow!! > 0.0) {
                currentEurBcv = currentEurTomorrow!!
            }
            // Clear future placeholders
            currentUsdTomorrow = null
            currentEurTomorrow = null
            isTomorrowRateAvailable = false
            currentValueDateTomorrow = ""
        }
        
        // USDT is not fetched here; its stored value, or the default, is carried through
        // unchanged.
        val currentUsdtToday = if (dbUsdtBefore != null && dbUsdtBefore.rateToday > 100.0) dbUsdtBefore.rateToday else 872.5

        // GET MANUAL CUSTOM RATE FROM BEFORE
        val dbCustomBefore = dbEntitiesBefore.find { 
            // The legacy "PAR" code is still matched so an older custom row keeps its rate;
            // updateCustomRate deletes that row.
            it.currencyCode == CurrencyType.CUSTOM.code || it.currencyCode == "PAR" 
        }
        val currentCustomRate = if (dbCustomBefore != null && dbCustomBefore.rateToday > 100.0) dbCustomBefore.rateToday else 875.0

        // This flag is set only by a positive USD or EUR value, through the setter closures below
        // or the fallback source.
        var fetchSuccessfulAny = false

        // Query the primary BCV sources
        coroutineScope {
            // The working values are passed as closures so the called function reads and writes
            // these locals directly. The setters for today's USD and EUR rates also raise
            // fetchSuccessfulAny, but only for positive values.
            fetchRatesFromApis(
                { currentUsdBcv },
                { fetchSuccessfulAny },
                { currentEurBcv },
                { currentUsdTomorrow },
                { currentEurTomorrow },
                { isTomorrowRateAvailable },
                { currentValueDateTomorrow },
                { currentValueDateToday },
                { currentUsdBcv = it; if (it > 0.0) fetchSuccessfulAny = true },
                { currentEurBcv = it; if (it > 0.0) fetchSuccessfulAny = true },
                { currentUsdTomorrow = it },
                { currentEurTomorrow = it },
                { isTomorrowRateAvailable = it },
                { currentValueDateTomorrow = it },
                { currentValueDateToday = it }
            )
        }

        // Fall back to CriptoYa BCV quotes if no source succeeded
        if (!fetchSuccessfulAny) {
            try {
                // Any exception from this source is logged and swallowed, leaving the working
                // values as they were.
                val criptoYaRate = NetworkClient.criptoYaApiService.getBcvRates()
                if (criptoYaRate.usd != null && criptoYaRate.usd > 0.0) {
                    currentUsdBcv = criptoYaRate.usd
                    fetchSuccessfulAny = true
                }
                if (criptoYaRate.eur != null && criptoYaRate.eur > 0.0) {
                    currentEurBcv = criptoYaRate.eur
                    fetchSuccessfulAny = true
                }
            } catch (e: Exception) {
                android.util.Log.d("ExchangeRateRepo", "CriptoYa BCV fallback note: ${e.localizedMessage}")
            }
        }

        // If total connection failure occurs and we actually HAVE existing rates in DB, return the DB rates immediately WITHOUT deleting or overwriting
        if (!fetchSuccessfulAny && dbEntitiesBefore.isNotEmpty()) {
            android.util.Log.d("ExchangeRateRepo", "No internet connection: preserving existing stored rates in DB")
            return@withContext dbEntitiesBefore.map { it.toDomainModel() }
        }

        // Calculate real changes by comparing with the previous database rate before sync
        val usdChange = calculateRealChange(
            currencyCode = CurrencyType.USD.code,
            newRate = currentUsdBcv,
            currentEntity = dbUsdBefore,
            historyDao = historyDao,
            defaultBaseline = 765.0
        )
        
        val eurChange = calculateRealChange(
            currencyCode = CurrencyType.EUR.code,
            newRate = currentEurBcv,
            currentEntity = dbEurBefore,
            historyDao = historyDao,
            defaultBaseline = 880.0
        )

        // USDT keeps its stored change percent because its rate is not refreshed in this method.
        val usdtChange = if (dbUsdtBefore != null) {
            dbUsdtBefore.changePercent
        } else {
            0.52
        }

        // Construct the updated domain models
        val updatedRates = listOf(
            ExchangeRate(
                currency = CurrencyType.USD,
                rateToday = currentUsdBcv,
                rateTomorrow = currentUsdTomorrow,
                isTomorrowAvailable = isTomorrowRateAvailable,
                valueDateToday = currentValueDateToday,
                valueDateTomorrow = currentValueDateTomorrow,
                changePercent = usdChange,
                lastUpdatedTimestamp = currentTimestamp
            ),
            ExchangeRate(
                currency = CurrencyType.EUR,
                rateToday = currentEurBcv,
                rateTomorrow = currentEurTomorrow,
                isTomorrowAvailable = isTomorrowRateAvailable,
                valueDateToday = currentValueDateToday,
                valueDateTomorrow = currentValueDateTomorrow,
                changePercent = eurChange,
                lastUpdatedTimestamp = currentTimestamp
            ),
            ExchangeRate(
                currency = CurrencyType.USDT,
                rateToday = currentUsdtToday,
                rateTomorrow = null,
                isTomorrowAvailable = false,
                valueDateToday = dbUsdtBefore?.valueDateToday ?: currentDateStr,
                changePercent = usdtChange,
                lastUpdatedTimestamp = if (dbUsdtBefore != null) dbUsdtBefore.lastUpdatedTimestamp else currentTimestamp
            ),
            ExchangeRate(
                currency = CurrencyType.CUSTOM,
                rateToday = currentCustomRate,
                rateTomorrow = null,
                isTomorrowAvailable = false,
                valueDateToday = currentDateStr,
                changePercent = 0.0,
                lastUpdatedTimestamp = currentTimestamp
            )
        )

        // Save updates to the local database
        val entities = updatedRates.map { ExchangeRateEntity.fromDomainModel(it) }
        dao.insertRates(entities)

        // INSERT TO RATE HISTORY
        try {
            val recordsToInsert = mutableListOf<RateHistoryEntity>()

            // Check USD history Baseline or change
            val lastUsdHistory = historyDao?.getHistoryForCurrency(CurrencyType.USD.code)?.firstOrNull()
            // A history row is added only when there is no earlier entry or the rate moved by at
            // least 0.005. For example, 771.070 followed by 771.073 differs by 0.003 and is
            // skipped.
            if (lastUsdHistory == null || Math.abs(currentUsdBcv - lastUsdHistory.rate) >= 0.005) {
                recordsToInsert.add(
                    RateHistoryEntity(
                        currencyCode = CurrencyType.USD.code,
                        rate = currentUsdBcv,
                        source = "BCV Oficial",
                        timestamp = currentTimestamp,
                        dateFormatted = currentDateStr,
                        timeFormatted = currentTimeStr
                    )
                )
            }

            // Check EUR history Baseline or change
            val lastEurHistory = historyDao?.getHistoryForCurrency(CurrencyType.EUR.code)?.firstOrNull()
            if (lastEurHistory == null || Math.abs(currentEurBcv - lastEurHistory.rate) >= 0.005) {
                recordsToInsert.add(
                    RateHistoryEntity(
                        currencyCode = CurrencyType.EUR.code,
                        rate = currentEurBcv,
                        source = "BCV Oficial",
                        timestamp = currentTimestamp,
                        dateFormatted = currentDateStr,
                        timeFormatted = currentTimeStr
                    )
                )
            }

            // Both currencies are inserted in a single call, and only when at least one of them
            // changed.
            if (recordsToInsert.isNotEmpty()) {
                historyDao?.insertHistory(recordsToInsert)
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRateRepo", "Error inserting rate history: ${e.localizedMessage}")
        }

        return@withContext updatedRates
    }

    /**
     * This method refreshes only the USDT rate and leaves the other stored rows as they are.
     */
    suspend fun refreshUsdtOnly(): List<ExchangeRate> = withContext(Dispatchers.IO) {
        val currentTimestamp = System.currentTimeMillis()
        val currentDateStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(currentTimestamp))
        val currentTimeStr = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(currentTimestamp))
        
        val allEntities = dao.getAllRatesList()
        val dbUsdt = allEntities.find { it.currencyCode == CurrencyType.USDT.code }
        // The same 100 threshold and 872.5 default as refreshRates apply when the stored USDT
        // value is unusable.
        var fetchedUsdt = if (dbUsdt != null && dbUsdt.rateToday > 100.0) dbUsdt.rateToday else 872.5
        
        try {
            val usdtResponse = NetworkClient.usdtApiService.getUsdtRates()
            // The first non-null value wins, in this order: binance buy, binance sell, bybit buy,
            // bybit sell. A null or non-positive result keeps the stored or default rate.
            val apiUsdt = usdtResponse.data?.binance?.buyRate ?: usdtResponse.data?.binance?.sellRate
                ?: usdtResponse.data?.bybit?.buyRate ?: usdtResponse.data?.bybit?.sellRate
                
            if (apiUsdt != null && apiUsdt > 0.0) {
                fetchedUsdt = apiUsdt
                android.util.Log.d("ExchangeRateRepo", "USDT API obtenido por petición manual (Ad completado): $fetchedUsdt")
            }
        } catch (e: Exception) {
            android.util.Log.e("ExchangeRateRepo", "Error fetching USDT API: ${e.localizedMessage}")
        }
        
        val usdtChange = calculateRealChange(
            currencyCode = CurrencyType.USDT.code,
            newRate = fetchedUsdt,
            currentEntity = dbUsdt,
            historyDao = historyDao,
            defaultBaseline = 865.0
        )
        
        // The row is rewritten with the current date and timestamp even when the fetch failed and
        // the old rate is reused.
        val usdtEntity = ExchangeRateEntity(
            currencyCode = CurrencyType.USDT.code,
            rateToday = fetchedUsdt,
            rateTomorrow = null,
            isTomorrowAvailable = false,
            valueDateToday = currentDateStr,
            changePercent = usdtChange,
            lastUpdatedTimestamp = currentTimestamp
        )
        dao.insertRate(usdtEntity)

        // INSERT USDT TO HISTORY
        try {
            val lastUsdtHistory = historyDao?.getHistoryForCurrency(CurrencyType.USDT.code)?.firstOrNull()
            if (lastUsdtHistory == null || Math.abs(fetchedUsdt - lastUsdtHistory.rate) >= 0.005) {
                historyDao?.insertHistory(
                    listOf(
                        RateHistoryEntity(
                            currencyCode = CurrencyType.USDT.code,
                            rate = fetchedUsdt,
                            source = "Binance P2P",
                            timestamp = currentTimestamp,
                            dateFormatted = currentDateStr,
                            timeFormatted = currentTimeStr
                        )
                    )
                )
            }
        } catch (ex: Exception) {
            android.util.Log.e("ExchangeRateRepo", "Error inserting USDT history: ${ex.localizedMessage}")
        }
        
        // The whole table is read again, so callers get all currencies, including rows this method
        // did not touch.
        return@withContext dao.getAllRatesList().map { it.toDomainModel() }
    }

    /**
     * The change percent is resolved in order. First it uses the difference from the stored rate.
     * If that is missing or unchanged, it uses the first history entry with a different rate. Next
     * it uses the stored percent, and last the default baseline. Results are truncated toward zero
     * to two decimals.
     */
    private suspend fun calculateRealChange(
        currencyCode: String,
        newRate: Double,
        currentEntity: ExchangeRateEntity?,
        historyDao: com.example.data.local.RateHistoryDao?,
        defaultBaseline: Double
    ): Double {
        if (currentEntity != null && currentEntity.rateToday > 0.0) {
            val oldRate = currentEntity.rateToday
            val diff = newRate - oldRate
            // Differences of 0.0001 or less count as no change and fall through to the history
            // search. For example, old 770.0 and new 771.07 give 0.13896 percent, which becomes
            // 0.13.
            if (Math.abs(diff) > 0.0001) {
                val percent = (diff / oldRate) * 100.0
                // Multiplying by 100 and converting to Long truncates rather than rounds, so
                // -0.139 becomes -0.13.
                return (percent * 100.0).toLong() / 100.0
            }
        }
        
        if (historyDao != null) {
            try {
                val historyList = historyDao.getHistoryForCurrency(currencyCode)
                // This picks the first entry in the DAO's order whose rate differs from the new
                // one, so the result depends on how getHistoryForCurrency sorts.
                val differentRate = historyList.find { Math.abs(it.rate - newRate) > 0.0001 }
                if (differentRate != null && differentRate.rate > 0.0) {
                    val diff = newRate - differentRate.rate
                    val percent = (diff / differentRate.rate) * 100.0
                    return (percent * 100.0).toLong() / 100.0
                }
            } catch (e: Exception) {
                android.util.Log.e("ExchangeRateRepo", "Error querying history for change calculation: ${e.localizedMessage}")
            }
        }
        
        // An unchanged rate with no differing history keeps the percent saved earlier instead of
        // resetting it to zero.
        if (currentEntity != null) {
            return currentEntity.changePercent
        }
        
        // For example, a new rate of 771.07 against the 765.0 baseline gives 6.07 / 765 × 100 =
        // 0.7934, which becomes 0.79.
        val diff = newRate - defaultBaseline
        val percent = (diff / defaultBaseline) * 100.0
        return (percent * 100.0).toLong() / 100.0
    }

    /**
     * Sets the manually entered rate. Its change percent is always stored as 0.0, and every call
     * adds a history entry even when the rate is unchanged.
     */
    suspend fun updateCustomRate(newRate: Double) = withContext(Dispatchers.IO) {
        val currentTimestamp = System.currentTimeMillis()
        val currentDateStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(currentTimestamp))
        val currentTimeStr = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(currentTimestamp))
        
        // Delete old "PAR" code custom rate if it exists
        dao.deleteByCode("PAR")
        
        // Save manual custom rate entry
        val customEntity = ExchangeRateEntity(
            currencyCode = CurrencyType.CUSTOM.code,
            rateToday = newRate,
            rateTomorrow = null,
            isTomorrowAvailable = false,
            valueDateToday = currentDateStr,
            changePercent = 0.0,
            lastUpdatedTimestamp = currentTimestamp
        )
        dao.insertRate(customEntity)

        // INSERT CUSTOM TO HISTORY
        try {
            historyDao?.insertHistory(
                listOf(
                    RateHistoryEntity(
                        currencyCode = CurrencyType.CUSTOM.code,
                        rate = newRate,
                        source = "Tasa Pactada",
                        timestamp = currentTimestamp,
                        dateFormatted = currentDateStr,
                        timeFormatted = currentTimeStr
                    )
                )
            )
        } catch (ex: Exception) {
            android.util.Log.e("ExchangeRateRepo", "Error inserting custom rate history: ${ex.localizedMessage}")
        }
    }

    companion object {
        /**
         * This is a computed getter, so each access builds a new list stamped with the current
         * date. The values match the defaults used in refreshRates; the last positional argument
         * is the change percent.
         */
        val initialFallbackRates: List<ExchangeRate> get() {
            val currentDateStr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
            return listOf(
                ExchangeRate(CurrencyType.USD, 771.07, null, false, currentDateStr, "", 0.43),
                ExchangeRate(CurrencyType.EUR, 889.45, null, false, currentDateStr, "", 0.43),
                ExchangeRate(CurrencyType.USDT, 872.5, null, false, currentDateStr, "", 0.52),
                ExchangeRate(CurrencyType.CUSTOM, 875.0, null, false, currentDateStr, "", 0.0)
            )
        }
    }
}
