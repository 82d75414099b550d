/*
 * Tests TasaYaViewModel against the app's Room database and the text read from drawn bitmaps. The
 * view model is built by the Application factory in a private ViewModelStore; the store is cleared
 * and the database closed after each test. Scans and chat replies finish off the test thread, so
 * await runs the main looper and polls a StateFlow value until it holds a result. The daily scan
 * count, read through AiTokenManager, starts at 5, and each test checks how much of it was spent.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.closeAppDatabase
import com.example.data.local.TasaYaDatabase
import com.example.data.local.UserPreferenceEntity
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import com.example.data.remote.gemini.InvoiceScanResult
import com.example.data.remote.gemini.PaymentMessageScanResult
import com.example.data.repository.AiTokenManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasaYaViewModelTest {
    private lateinit var app: Application
    private lateinit var db: TasaYaDatabase
    /**
     * Owns the view model; clearing it in tearDown ends the view model before the database closes.
     */
    private val store = ViewModelStore()
    private lateinit var vm: TasaYaViewModel

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        db = TasaYaDatabase.getDatabase(app)
        // Created the way viewModel() does in the app: the Application factory, kept in a store.
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[TasaYaViewModel::class.java]
    }

    @After
    fun tearDown() {
        store.clear()
        closeAppDatabase(app)
    }

    /**
     * Each try idles the main looper, where listener results are posted, then reads; the first
     * non-null value wins. 400 tries at 50 ms give about 20 s of sleep before failing.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no result in time")
    }

    private fun image(vararg lines: String): Bitmap {
        // 120 px plus 80 px per line: six lines give a 1100 x 600 bitmap, and no lines give a
        // blank 1100 x 120 one.
        val bitmap = Bitmap.createBitmap(1100, 120 + 80 * lines.size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
        // Baselines fall at 100 + 80i, so with six lines the last sits at 500, inside the 600 px
        // height.
        lines.forEachIndexed { i, line -> Canvas(bitmap).drawText(line, 40f, 100f + 80 * i, paint) }
        return bitmap
    }

    private fun tokens() = runBlocking { AiTokenManager(db.userPreferenceDao()).getRemainingTokens() }

    /**
     * Loading and idle states give null, so await keeps polling, while an Error fails the test at
     * once with its message.
     */
    private fun <T> successOf(state: AiScanUiState<T>): T? = when (state) {
        is AiScanUiState.Success -> state.data
        is AiScanUiState.Error -> throw AssertionError(state.message)
        else -> null
    }

    @Test
    fun invoiceImage_scansIntoFields_andUsesOneDailyScan() {
        // Five scans a day before any use.
        assertEquals(5, tokens())
        vm.scanInvoice(image("FARMACIA SANTA ROSA", "RIF J-12345678-9", "FECHA: 15/03/2024",
            "SUBTOTAL: 100,00", "IVA 16%: 16,00", "TOTAL: 116,00"))
        val result: InvoiceScanResult = await { successOf(vm.invoiceScanState.value) }
        assertEquals("FARMACIA SANTA ROSA", result.detectedMerchantName)
        assertEquals("15/03/2024", result.date)
        assertTrue(result.hasIva)
        assertEquals(16.0, result.ivaPercent, 0.0)
        // "16,00" uses a comma as the decimal mark and must parse as 16.0.
        assertEquals(16.0, result.ivaAmount, 0.001)
        assertEquals(116.0, result.totalAmount, 0.001)
        assertEquals(4, tokens())
    }

    @Test
    fun blankImage_isNotReadable() {
        vm.scanInvoice(image())
        val result: InvoiceScanResult = await { successOf(vm.invoiceScanState.value) }
        // A blank page still ends in Success, with this placeholder as the merchant name, rather
        // than in Error.
        assertEquals("Documento no legible", result.detectedMerchantName)
    }

    @Test
    fun noScansLeft_givesErrorAndOutOfScansCallback() {
        tokens() // sets today's quota
        // The count is forced to zero only after the quota exists; the scan below must then fail
        // and leave it at zero.
        runBlocking { db.userPreferenceDao().setPreference(UserPreferenceEntity(AiTokenManager.KEY_AI_TOKENS, "0")) }
        var outOfScans = false
        // The trailing lambda runs when no scans are left.
        vm.scanInvoice(image("TOTAL: 10,00")) { outOfScans = true }
        val error = await { vm.invoiceScanState.value as? AiScanUiState.Error }
        assertTrue(error.message.startsWith("Sin escaneos disponibles"))
        assertTrue(outOfScans)
        assertEquals(0, tokens())
    }

    private fun assertPayment(result: PaymentMessageScanResult) {
        assertEquals("Banesco", result.bankName)
        assertEquals("123456789", result.referenceNumber)
        // "Bs. 1.250,50" uses a dot for thousands and a comma for decimals: 1250.5.
        assertEquals(1250.5, result.amount, 0.001)
        // The dash in "0414-1234567" is dropped.
        assertEquals("04141234567", result.phoneNumber)
        assertEquals("V-12345678", result.idDocument)
    }

    @Test
    fun pastedPaymentMessage_andReceiptImage_scanIntoFields() {
        val lines = arrayOf("Pago Movil Banesco", "Monto: Bs. 1.250,50", "Referencia: 123456789",
            "Telefono: 0414-1234567", "Cedula: V-12345678")
        vm.scanPaymentMessage(lines.joinToString("\n"))
        assertPayment(await { successOf(vm.paymentScanState.value) })

        // Without the reset, await would return the Success left by the text scan before the
        // receipt is read.
        vm.resetPaymentScan()
        vm.scanPaymentReceipt(image(*lines))
        assertPayment(await { successOf(vm.paymentScanState.value) })
        // 5 - 2: the pasted message and the receipt each used one scan.
        assertEquals(3, tokens())
    }

    @Test
    fun assistant_answersGreetingConversionAndSavesPagoMovil() {
        vm.sendFinancialChatMessage("Hola")
        // Each send adds the user's message and then the reply, so replies sit at the odd indexes
        // 1, 3 and 5.
        val greeting = await { vm.financialChatMessages.value.getOrNull(1) }
        assertFalse(greeting.isUserMessage)
        assertTrue(greeting.text.startsWith("¡Hola!"))

        vm.sendFinancialChatMessage("¿Cuánto son 35 dólares a BCV?")
        val conversion = await { vm.financialChatMessages.value.getOrNull(3) }
        // The reply carries a quick action with the amount and currency taken from the question.
        assertEquals(35.0, conversion.quickActionAmount!!, 0.0)
        assertEquals("USD", conversion.quickActionCurrency)

        vm.sendFinancialChatMessage("Guarda mi pago móvil: 04141234567, V-12345678, Banesco, titular Juan Perez")
        val saved = await { vm.financialChatMessages.value.getOrNull(5) }
        assertTrue(saved.isPaymentSaved)
        // Exactly one payment method must be saved, with its fields taken from the sentence.
        val method = runBlocking { db.paymentMethodDao().getAllPaymentMethods().first() }.single()
        assertEquals("Pago Móvil Banesco", method.title)
        assertEquals("0134", method.bankCode)
        assertEquals("04141234567", method.phoneNumber)
        assertEquals("V-12345678", method.idDocument)
        assertEquals("Juan Perez", method.accountHolder)
    }

    @Test
    fun rewardedBonus_addsFiveOnce_andRefusesWithinCooldown() {
        // The callback may come from another thread; the latch waits up to 10 s for it and fails
        // the test if it never comes.
        fun claim(): Boolean {
            var ok = false
            val done = CountDownLatch(1)
            vm.claimRewardedBonus { ok = it; done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return ok
        }
        val before = tokens()
        assertTrue(claim())
        assertEquals(before + 5, tokens())
        // A second claim right after the first is refused, and the count stays at before + 5.
        assertFalse(claim())
        assertEquals(before + 5, tokens())
    }

    @Test
    fun conversions_andComparison_followTheRates() {
        val rates = listOf(
            ExchangeRate(CurrencyType.USD, 40.0),
            ExchangeRate(CurrencyType.EUR, 45.0),
            ExchangeRate(CurrencyType.USDT, 50.0)
        )
        val usdToVes = vm.calculateConversion(rates, "10", CurrencyType.USD, CurrencyType.VES)
        // 10 USD at 40 = 400 VES.
        assertEquals(400.0, usdToVes.targetAmount, 1e-9)
        assertEquals(40.0, usdToVes.appliedRate, 1e-9)
        // 900 VES / 45 = 20 EUR.
        assertEquals(20.0, vm.calculateConversion(rates, "900", CurrencyType.VES, CurrencyType.EUR).targetAmount, 1e-9)

        vm.setCustomRate("48,50")
        // "48,50" becomes 48.5, and 2 x 48.5 = 97.
        assertEquals(97.0, vm.calculateConversion(rates, "2", CurrencyType.CUSTOM, CurrencyType.VES).targetAmount, 1e-9)

        val quote = vm.calculateComparisonQuote(rates)
        // The asserted 4000 and 5000 are 100 units at 40 and at 50; 1000 / 4000 gives the 25%
        // difference.
        assertEquals(4000.0, quote.bcvVes, 1e-9)
        assertEquals(5000.0, quote.usdtVes, 1e-9)
        assertEquals(1000.0, quote.differenceVes, 1e-9)
        assertEquals(25.0, quote.percentageDiff, 1e-9)
    }
}
