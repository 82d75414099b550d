/*
 * Drives the rate-history screen and the chart dialog under Robolectric against the app's Room
 * database. The first test shows RateHistoryScreen alone in a bare activity, fed by the DAO's
 * flow, so the chip filter, the chart's percent change and the confirmed clear all act on stored
 * rows. The other two tests launch MainActivity past the tutorial, with rates served by
 * StubRatesServer, and reach history and charts through tabs, the drawer and test tags. Every test
 * ends with closeAppDatabase.
 */
package com.example.ui.screens

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.data.local.RateHistoryEntity
import com.example.data.local.TasaYaDatabase
import com.example.data.local.UserPreferenceEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class RateHistoryScreenTest {
    /**
     * An empty rule launches no activity, so each test sets its own content or starts
     * MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun closeDatabase() = closeAppDatabase(ApplicationProvider.getApplicationContext())

    /**
     * Builds a BCV row whose dates are fixed text; only the code, the rate and the timestamp
     * differ between rows, and the timestamp gives each row's order.
     */
    private fun row(code: String, rate: Double, time: Long) =
        RateHistoryEntity(currencyCode = code, rate = rate, source = "BCV", timestamp = time, dateFormatted = "10/03/2025", timeFormatted = "09:00 AM")

    @Test
    fun chipListsItsRowsChartShowsItsChangeAndConfirmClearsHistory() {
        val dao = TasaYaDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).rateHistoryDao()
        runBlocking {
            // Two rows per currency, each pair with a later timestamp on its second rate, so each
            // currency has a start and an end value for the chart.
            dao.insertHistory(listOf(row("USD", 36.00, 1_000), row("USD", 36.90, 2_000), row("USDT", 40.00, 1_500), row("USDT", 38.00, 2_500)))
        }
        // Composes the screen by hand in a plain activity, with no navigation or view model, so
        // the DAO is the only source of history.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The list starts empty and fills once the flow emits; after clearHistory the flow
            // emits again and the screen recomposes.
            val history by dao.getAllHistory().collectAsState(initial = emptyList())
            val scope = rememberCoroutineScope()
            RateHistoryScreen(history, onClearHistory = { scope.launch { dao.clearHistory() } }, onNavigateBack = {}, isDark = false)
        }
        // Waits for the flow's first emission, since the starting empty list would fail the checks
        // below.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("40.00 VES").fetchSemanticsNodes().isNotEmpty() }
        // Sin filtro la gráfica muestra USDT: 40.00 -> 38.00
        compose.onNodeWithText("-5.00%").assertExists()

        compose.onNodeWithText("🇺🇸 Dólar BCV").performClick()
        compose.onNodeWithText("36.00 VES").assertExists()
        compose.onNodeWithText("36.90 VES").assertExists()
        // Only the two USD rows stay on screen, so the chip hides the USDT rows.
        compose.onAllNodesWithText("VES", substring = true).assertCountEquals(2)
        // 36.00 -> 36.90
        compose.onNodeWithText("+2.50%").assertExists()

        // The icon only starts the clear; the click on "Borrar" confirms it, and the database is
        // emptied through the scope launched in setContent.
        compose.onNodeWithContentDescription("Borrar Todo").performClick()
        compose.onNodeWithText("Borrar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("No hay historial registrado aún.").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("VES", substring = true).assertCountEquals(0)
        // Checks the table itself as well, so an empty screen alone cannot pass the test.
        assertTrue(runBlocking { dao.getAllHistoryList() }.isEmpty())
    }

    /** MainActivity past the tutorial, on the stub's rates (BCV 500 Bs./USD, 561 Bs./EUR). */
    private fun launchMainActivity(): ActivityScenario<MainActivity> {
        runBlocking {
            TasaYaDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).userPreferenceDao()
                .setPreference(UserPreferenceEntity("tutorial_completed", "true"))
        }
        // Rates are set before launch, so the app's first fetch stores 500 for USD and 561 for
        // EUR.
        StubRatesServer.serve(usd = 500.0, eur = 561.0)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun customRateChipListsTheSavedCustomRatesOnly() = launchMainActivity().use {
        val dao = TasaYaDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).rateHistoryDao()
        // Each poll moves the main looper's clock ahead by 100 ms, so posted and delayed work runs
        // while the test waits for the row count.
        fun waitForUsdRows(count: Int) = compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runBlocking { dao.getHistoryForCurrency("USD") }.size == count
        }
        // One USD row means the first fetch has been stored before the custom rate is entered.
        waitForUsdRows(1)
        compose.onNodeWithTag("custom_rate_toggle").performScrollTo().performClick()
        compose.onNodeWithTag("custom_rate_input").performScrollTo().performTextReplacement("900")
        compose.onNodeWithTag("save_custom_rate_button").performScrollTo().performClick()
        // A later BCV rate, so the newest row, first in the list, is a USD one
        StubRatesServer.serve(usd = 505.0, eur = 561.0)
        compose.onNodeWithTag("refresh_button").performClick()
        waitForUsdRows(2)

        compose.onNodeWithTag("nav_tab_history").performClick()
        // Before filtering, the history holds the official rows.
        compose.onNodeWithText("Dólar Oficial BCV").assertExists()
        compose.onNodeWithText("⚙️ Tasa Pactada").performClick()
        // The saved 900 can appear more than once, so any match passes.
        compose.onAllNodesWithText("900.00 VES").onFirst().assertExists()
        // After the chip is chosen, none of the other series' labels may remain.
        listOf("Dólar Oficial BCV", "Euro Oficial BCV", "Tasa USDT Binance P2P").forEach {
            compose.onAllNodesWithText(it).assertCountEquals(0)
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chartDialogShowsTheEurSeriesWhenEurIsTapped() {
        val dao = TasaYaDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).rateHistoryDao()
        // A past EUR row at 550, so the app's fetch at 561 makes a second point.
        runBlocking { dao.insertHistory(listOf(row("EUR", 550.0, 1_000))) }
        launchMainActivity().use {
            // Two EUR rows mean the fetched rate has joined the inserted one.
            compose.waitUntil(10_000) { runBlocking { dao.getHistoryForCurrency("EUR") }.size == 2 }
            compose.onNodeWithTag("menu_hamburger_button").performClick()
            compose.onNodeWithTag("drawer_item_charts").performScrollTo().performClick()
            // "EUR" also appears outside the dialog, so the match is limited to the dialog's
            // descendants.
            compose.onNode(hasText("EUR") and hasAnyAncestor(hasTestTag("chart_dialog"))).performClick()
            // The EUR history: 550.00 stored, then the stub's 561.00
            compose.onNodeWithText("561.00 Bs.").assertExists()
            // Traced: (561 - 550) / 550 = 0.02, shown as +2.00%.
            compose.onNodeWithText("+2.00%").assertExists()

            // A press selects the nearest point: the canvas lies under the timeframe row, from its
            // left edge to the end of the Mín/Máx text, with 16 px of padding on each side.
            fun bounds(text: String) = compose.onNode(hasText(text, substring = true) and hasAnyAncestor(hasTestTag("chart_dialog")))
                .fetchSemanticsNode().boundsInRoot
            // performTouchInput takes offsets local to the touched node, so the dialog's top-left
            // corner is subtracted from root coordinates.
            val dialog = compose.onNodeWithTag("chart_dialog").fetchSemanticsNode().boundsInRoot
            // The canvas starts 10 dp left of the "24 Horas" label.
            val left = bounds("24 Horas").left - with(compose.density) { 10.dp.toPx() }
            val width = bounds("Máx").right - left
            val y = bounds("Todo").bottom + with(compose.density) { 85.dp.toPx() }
            fun pressAt(fraction: Float) = compose.onNodeWithTag("chart_dialog").performTouchInput {
                // Inside the 16 px padding, fraction 0 is the first point and 1 the last.
                click(Offset(left + 16f + fraction * (width - 32f) - dialog.left, y - dialog.top))
            }
            // With two points at the two ends, 0.4 lies nearer the first, the stored 550.
            pressAt(0.4f)
            compose.onNodeWithText("550.00 Bs.").assertExists()
            // 0.6 lies nearer the second point, the fetched 561.
            pressAt(0.6f)
            compose.onNodeWithText("561.00 Bs.").assertExists()
        }
    }
}
