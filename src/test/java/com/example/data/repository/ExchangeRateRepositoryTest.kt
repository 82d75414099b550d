/*
 * Runs ExchangeRateRepository against a fresh database and the stub rates server. It checks what a
 * refresh stores, when history grows, how a later value date fills the tomorrow slot, and what is
 * kept when the server is gone. Currencies with no stored row are filled from the fallback rates,
 * which is where the USDT 872.5 and PAR 875.0 expected after refreshRates come from. The last two
 * tests cover the USDT-only refresh and saving a custom rate.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.data.local.ExchangeRateEntity
import com.example.data.local.TasaYaDatabase
import com.example.data.model.CurrencyType
import com.example.data.model.RateMode
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExchangeRateRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = TasaYaDatabase.getDatabase(context)
    private val repo = ExchangeRateRepository(db.exchangeRateDao(), db.rateHistoryDao())

    @After
    fun tearDown() = closeAppDatabase(context)

    /**
     * Keyed by currency code, so assertions can pick a single currency's stored row.
     */
    private suspend fun rows() = db.exchangeRateDao().getAllRatesList().associateBy { it.currencyCode }
    /**
     * Rates come back newest first, as the USD assertion below shows with 505.0 before 500.0.
     */
    private suspend fun history(code: String) = db.rateHistoryDao().getHistoryForCurrency(code).map { it.rate }

    @Test
    fun refreshStoresRatesWithChangeAndAddsHistoryOnlyWhenMoved() = runBlocking {
        StubRatesServer.serve(usd = 500.0, eur = 550.0)
        repo.refreshRates()
        assertEquals(mapOf("USD" to 500.0, "EUR" to 550.0, "USDT" to 872.5, "PAR" to 875.0), rows().mapValues { it.value.rateToday })
        // First change is against the 765.0 baseline, truncated to two decimals
        assertEquals(-34.64, rows().getValue("USD").changePercent, 0.0)

        // Repeating the refresh at 500.0 adds no history entry. The move to 505.0 gives a change
        // of (505 − 500) / 500 × 100 = 1.0 and adds one entry.
        repo.refreshRates()
        StubRatesServer.serve(usd = 505.0, eur = 550.0)
        repo.refreshRates()
        assertEquals(505.0 to 1.0, rows().getValue("USD").let { it.rateToday to it.changePercent })
        assertEquals(listOf(505.0, 500.0), history("USD"))
        assertEquals(listOf(550.0), history("EUR"))
    }

    @Test
    fun laterValueDateFillsTheTomorrowSlot() = runBlocking {
        val today = LocalDate.now(ZoneId.of("America/Caracas"))
        StubRatesServer.serve(usd = 500.0, eur = 550.0, valueDate = today)
        repo.refreshRates()
        StubRatesServer.serve(usd = 510.0, eur = 560.0, valueDate = today.plusDays(1))
        repo.refreshRates()

        val usd = rows().getValue("USD")
        // The rate with the later value date goes into the tomorrow slot, while today keeps 500.0.
        assertEquals(listOf(500.0, 510.0, true), listOf(usd.rateToday, usd.rateTomorrow, usd.isTomorrowAvailable))
        assertEquals(560.0, rows().getValue("EUR").rateTomorrow)
        val shown = repo.ratesFlow.first().first { it.currency == CurrencyType.USD }
        // The rate shown for tomorrow mode takes the tomorrow slot.
        assertEquals(510.0, shown.getEffectiveRate(RateMode.TOMORROW), 0.0)
    }

    @Test
    fun stubStoppedKeepsStoredRates() = runBlocking {
        StubRatesServer.serve(usd = 500.0, eur = 550.0)
        repo.refreshRates()
        // Once the server is stopped, the refresh below cannot fetch anything.
        StubRatesServer.stop()

        // The failed refresh returns the stored rates instead of failing, and leaves the stored
        // rows as they were.
        val returned = repo.refreshRates().associate { it.currency.code to it.rateToday }
        val stored = mapOf("USD" to 500.0, "EUR" to 550.0, "USDT" to 872.5, "PAR" to 875.0)
        assertEquals(stored, returned)
        assertEquals(stored, rows().mapValues { it.value.rateToday })
    }

    @Test
    fun ratesFlowFillsMissingCurrenciesWithFallbackRates() = runBlocking {
        val fallback = ExchangeRateRepository.initialFallbackRates.map { it.currency to it.rateToday }
        // On an empty database, the flow emits the fallback rates unchanged and in their own
        // order.
        assertEquals(fallback, repo.ratesFlow.first().map { it.currency to it.rateToday })

        db.exchangeRateDao().insertRate(ExchangeRateEntity("USD", 500.0))
        // Only USD has a row, so the other three currencies keep their fallback values of 889.45,
        // 872.5 and 875.0.
        assertEquals(listOf(500.0, 889.45, 872.5, 875.0), repo.ratesFlow.first().map { it.rateToday })
    }

    @Test
    fun usdtRefreshTakesBinanceBuyAndRecordsHistory() = runBlocking {
        StubRatesServer.serve(usd = 500.0, eur = 550.0, usdtBuy = 600.0, usdtSell = 610.0)
        // The USDT-only refresh takes the buy value of 600.0, not the sell value of 610.0.
        repo.refreshUsdtOnly()
        assertEquals(600.0, rows().getValue("USDT").rateToday, 0.0)
        val entry = db.rateHistoryDao().getHistoryForCurrency("USDT").single()
        assertEquals(600.0 to "Binance P2P", entry.rate to entry.source)
    }

    @Test
    fun customRateSaveStoresRowAndHistoryEachTime() = runBlocking {
        repo.updateCustomRate(880.5)
        // Saving the same custom rate twice stores two history entries; a custom save adds one
        // each time, unlike a refresh that does not move the rate.
        repo.updateCustomRate(880.5)
        assertEquals(880.5, rows().getValue("PAR").rateToday, 0.0)
        assertEquals(listOf(880.5, 880.5), history("PAR"))
    }
}
