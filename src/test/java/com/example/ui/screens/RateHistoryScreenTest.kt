package com.example.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.closeAppDatabase
import com.example.data.local.RateHistoryEntity
import com.example.data.local.TasaYaDatabase
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class RateHistoryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun closeDatabase() = closeAppDatabase(ApplicationProvider.getApplicationContext())

    private fun row(code: String, rate: Double, time: Long) =
        RateHistoryEntity(currencyCode = code, rate = rate, source = "BCV", timestamp = time, dateFormatted = "10/03/2025", timeFormatted = "09:00 AM")

    @Test
    fun chipListsItsRowsChartShowsItsChangeAndConfirmClearsHistory() {
        val dao = TasaYaDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).rateHistoryDao()
        runBlocking {
            dao.insertHistory(listOf(row("USD", 36.00, 1_000), row("USD", 36.90, 2_000), row("USDT", 40.00, 1_500), row("USDT", 38.00, 2_500)))
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val history by dao.getAllHistory().collectAsState(initial = emptyList())
            val scope = rememberCoroutineScope()
            RateHistoryScreen(history, onClearHistory = { scope.launch { dao.clearHistory() } }, onNavigateBack = {}, isDark = false)
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("40.00 VES").fetchSemanticsNodes().isNotEmpty() }
        // Sin filtro la gráfica muestra USDT: 40.00 -> 38.00
        compose.onNodeWithText("-5.00%").assertExists()

        compose.onNodeWithText("🇺🇸 Dólar BCV").performClick()
        compose.onNodeWithText("36.00 VES").assertExists()
        compose.onNodeWithText("36.90 VES").assertExists()
        compose.onAllNodesWithText("VES", substring = true).assertCountEquals(2)
        // 36.00 -> 36.90
        compose.onNodeWithText("+2.50%").assertExists()

        compose.onNodeWithContentDescription("Borrar Todo").performClick()
        compose.onNodeWithText("Borrar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("No hay historial registrado aún.").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("VES", substring = true).assertCountEquals(0)
        assertTrue(runBlocking { dao.getAllHistoryList() }.isEmpty())
    }
}
