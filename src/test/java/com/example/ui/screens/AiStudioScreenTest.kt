/*
 * Drives the AI studio tab of MainActivity end to end under Robolectric. It covers an invoice
 * image passed through the picker and read into items and a total, chat requests that save a
 * payment method or load a conversion, the pasted-message scanner with its daily scan count and
 * video reward, and the daily reset of that count. Each test starts from an empty database through
 * FreshDatabaseRule, launches the activity through the compose rule, and reaches the studio with
 * openTab, which first dismisses the tutorial. Some checks go past the screen and read
 * TasaYaViewModel straight from the activity's ViewModelProvider.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.MainActivity
import com.example.data.local.TasaYaDatabase
import com.example.data.local.UserPreferenceEntity
import com.example.data.model.CurrencyType
import com.example.data.repository.AiTokenManager
import com.example.ui.viewmodel.AiScanUiState
import com.example.ui.viewmodel.TasaYaViewModel
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The qualifier gives a 1200dp tall window. Native graphics mode makes Canvas drawing put real
 * pixels into the invoice bitmap, which legacy graphics mode would not render.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiStudioScreenTest {
    /**
     * Order 0 makes the database reset run before the compose rule at order 1 launches
     * MainActivity, so the activity never sees rows from an earlier test.
     */
    @get:Rule(order = 0) val freshDb = FreshDatabaseRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the whole semantics tree for any node whose text contains the given text, and fails
     * with a timeout after the limit (10 s by default).
     */
    private fun waitForText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * openTab waits for the tutorial's skip button, so this only works while the tutorial is still
     * showing. The sub-tab is then chosen by its visible title.
     */
    private fun openStudio(subTab: AiStudioSubTab) {
        compose.openTab("ai_studio")
        compose.onNodeWithText(subTab.title).performClick()
    }

    /**
     * The prompt goes into the node tagged chat_input. The send icon is found by its content
     * description, since it has no tag here.
     */
    private fun askChat(prompt: String) {
        openStudio(AiStudioSubTab.FINANCIAL_CHAT)
        compose.onNode(hasTestTag("chat_input")).performTextInput(prompt)
        compose.onNodeWithContentDescription("Enviar").performClick()
    }

    @Test
    fun invoiceImagePickedFromTheTabShowsItsTotalAndLoadsItIntoTheCalculator() {
        val bitmap = Bitmap.createBitmap(900, 750, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true; typeface = Typeface.MONOSPACE }
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            listOf("PANADERIA LA ESPIGA", "FECHA: 15/03/2024", "Martillo 2 x 60,00", "Cinta metrica 40,00", "SUBTOTAL: 100,00", "TOTAL: 116,00").forEachIndexed { i, line ->
                drawText(line, 30f, 90f + i * 110f, paint)
            }
        }
        // Written as a PNG into the activity's cache folder, so a file uri can be handed back as
        // the picked image.
        val file = File(compose.activity.cacheDir, "factura.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

        openStudio(AiStudioSubTab.INVOICE_OCR)
        compose.onNodeWithText("Seleccionar imagen de factura").performClick()
        // Robolectric starts no picker. The shadow records the request, and receiveResult delivers
        // the file uri to the result callback as if it had been chosen.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The SUBTOTAL line above it is not read as the total
        waitForText("Total: Bs. 116,00", timeout = 60_000)
        compose.onNodeWithText("PANADERIA LA ESPIGA").assertExists()
        // A quantity before the amount is read as the quantity; a line without one stays at 1.
        compose.onNodeWithText("• Martillo x2: 60,00").assertExists()
        compose.onNodeWithText("• Cinta metrica x1: 40,00").assertExists()
        // The cast fails with ClassCastException unless the scan ended in Success. The first
        // item's unit price is its 60,00 line amount divided by the quantity 2, which gives 30.
        val scan = ViewModelProvider(compose.activity)[TasaYaViewModel::class.java].invoiceScanState.value as AiScanUiState.Success
        assertEquals(30.0, scan.data.detectedItems.first().unitPrice, 0.001)
        // Loading the total writes it to the calculator input as "116", without the ,00 decimals
        // shown on 116,00.
        compose.onNodeWithText("Cargar total en la calculadora").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("116", ViewModelProvider(compose.activity)[TasaYaViewModel::class.java].inputAmount.value)
    }

    @Test
    fun chatSavesThePagoMovilItIsGivenAndItShowsInThePaymentsTab() {
        // The message carries a phone number, an ID number and a holder's name. The saved notice
        // is expected right after detection, with no extra tap.
        askChat("Guarda mi pago movil de Banesco: 04141234567, V-12345678, titular Juan Perez")
        waitForText("Datos de Pago Móvil Detectados")
        compose.onNodeWithText("✅ Método de pago guardado").assertExists()
        // The link leaves the studio for the payments tab. There, the new method's card is titled
        // by its type and bank and shows the holder.
        compose.onNodeWithText("Ver en Métodos de Pago").performScrollTo().performClick()
        waitForText("Pago Móvil Banesco")
        compose.onNodeWithText("Juan Perez").assertExists()
    }

    @Test
    fun chatConversionKeepsTheCurrencyItNames() {
        // The prompt names bolívares, so the offered action keeps VES as its source. The button
        // label carries both the amount and the currency.
        askChat("Cuánto son 500 bolívares")
        waitForText("Cargar 500 VES en la calculadora")
        compose.onNodeWithText("Cargar 500 VES en la calculadora").performScrollTo().performClick()
        compose.waitForIdle()
        val vm = ViewModelProvider(compose.activity)[TasaYaViewModel::class.java]
        assertEquals(CurrencyType.VES, vm.sourceCurrency.value)
        assertEquals("500", vm.inputAmount.value)
    }

    @Test
    fun pastedMessageShowsItsFieldsAndTheSixthScanOffersTheVideoWhoseRewardGivesFiveOnce() {
        openStudio(AiStudioSubTab.PAYMENT_SCAN)
        // The expected lines below show the phone with its dash removed and the amount with a VES
        // suffix. The date and city lines of the message are not checked.
        compose.onNode(hasSetTextAction() and hasTestTag("payment_message_input"))
            .performTextInput("Pago Móvil desde Banesco Ref: 123456789 Monto: Bs. 1.500,00 Tlf: 0414-1234567 C.I. V-12345678\nTitular: Jose Ortiz\nFecha: 03/08/2025\nCaracas, Venezuela")
        compose.onNodeWithText("Analizar mensaje").performClick()
        // The first scan leaves 4, so the daily allowance these steps count down from is five.
        waitForText("Escaneos disponibles hoy: 4")
        listOf("Banco: Banesco", "Referencia: 123456789", "Monto: 1.500,00 VES", "Teléfono: 04141234567", "Cédula/RIF: V-12345678", "Titular: Jose Ortiz")
            .forEach { compose.onNodeWithText(it).assertExists() }

        // Four more scans take the count through 3, 2, 1 and 0, using up all five.
        for (left in 3 downTo 0) {
            compose.onNodeWithText("Analizar mensaje").performClick()
            waitForText("Escaneos disponibles hoy: $left")
        }
        // A sixth scan with none left is refused and offers the rewarded video instead, while the
        // counter stays at 0.
        compose.onNodeWithText("Analizar mensaje").performClick()
        waitForText("Ver video (+5)")
        compose.onNodeWithText("Sin escaneos disponibles").assertExists()
        compose.onNodeWithText("Escaneos disponibles hoy: 0").assertExists()

        // The reward adds five to the empty count, giving 5.
        compose.onNodeWithText("Ver video (+5)").performClick()
        waitForText("Se añadieron 5 escaneos")
        waitForText("Escaneos disponibles hoy: 5")
        // A second video right away falls within the cooldown and grants nothing.
        compose.onNodeWithText("Ver video (+5)").performClick()
        waitForText("Recompensa no otorgada")
        compose.onNodeWithText("Escaneos disponibles hoy: 5").assertExists()
    }

    @Test
    fun aNewDayShowsTheFullDailyScansBeforeAnyScan() {
        compose.openTab("ai_studio")
        // Writes straight through the preference DAO while the activity runs, setting the reset
        // date to yesterday and the stored count to 2. The open screen then shows 2, so the
        // running screen reads the count without applying the day change.
        runBlocking {
            val dao = TasaYaDatabase.getDatabase(compose.activity).userPreferenceDao()
            dao.setPreference(UserPreferenceEntity(AiTokenManager.KEY_LAST_RESET_DATE, LocalDate.now().minusDays(1).toString()))
            dao.setPreference(UserPreferenceEntity(AiTokenManager.KEY_AI_TOKENS, "2"))
        }
        waitForText("Escaneos disponibles hoy: 2")

        // Closing the activity and launching a new one builds a new view model, which sees the
        // stale date and shows the full five before any scan. firstRun = false because the
        // tutorial was already dismissed in this database.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openTab("ai_studio", firstRun = false)
            waitForText("Escaneos disponibles hoy: 5")
        }
    }
}
