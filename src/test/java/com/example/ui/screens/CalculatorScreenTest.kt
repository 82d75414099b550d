/*
 * Exercises the calculator and the quote receipt of MainActivity against rates served by
 * StubRatesServer, reading results through test tags. The order-0 rule resets the database and the
 * stub before the compose rule launches the activity. start() then dismisses the tutorial and
 * waits for the 500 Bs. reference. Helpers wrap tag lookups: waitFor polls while advancing the
 * paused main looper, textOf reads a node's raw text, and assertResult compares the three result
 * lines at once. Later steps change what the stub serves and press refresh, or close the activity
 * and relaunch it to check what persists.
 */
package com.example.ui.screens

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.util.NotificationHelper
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The calculator tab and the quote receipt modal, from MainActivity against the stub rates server
 * (BCV 500 Bs./USD, USDT Binance buy 650).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalculatorScreenTest {
    /**
     * The application context is used for the database helper, the clipboard and system services.
     * It outlives the activities that the tests close and relaunch.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Starts each test on an empty database with the stub serving, and closes that database after it. */
    @get:Rule(order = 0)
    val freshStart = object : ExternalResource() {
        // The old database is closed before the stub is set, and both must be in place before the
        // compose rule launches the activity. The usdtBuy value of 650 is what the comparison
        // shows after a refresh.
        override fun before() {
            closeAppDatabase(context)
            StubRatesServer.serve(usd = 500.0, eur = 550.0, usdtBuy = 650.0, usdtSell = 660.0)
        }

        override fun after() = closeAppDatabase(context)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits (moving the main looper's clock for the view model's delays) until a tagged node shows the text. */
    private fun waitFor(tag: String, text: String) = compose.waitUntil(15_000) {
        // In paused looper mode the clock does not move on its own, so without this idle the view
        // model's delayed posts would never run while waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the unmerged node's Text semantics. Several text parts are joined with ", ", the
     * default separator of joinToString.
     */
    private fun textOf(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    /**
     * Scrolls first so a node below the fold receives the click.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Uses replacement rather than input, so the field ends with exactly the given text and an
     * empty string clears it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    /** Closes the first-run tutorial and waits for the stub's BCV rate to reach the calculator. */
    private fun start(firstRun: Boolean = true) {
        if (firstRun) {
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Omitir")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Omitir").performClick()
        }
        waitFor("result_reference", "1 USD = 500,00 Bs.")
    }

    /**
     * Waits for idle and compares the three lines as one list, so a failure shows all of them
     * together.
     */
    private fun assertResult(source: String, target: String, reference: String) {
        compose.waitForIdle()
        assertEquals(listOf(source, target, reference), listOf(textOf("result_source"), textOf("result_target"), textOf("result_reference")))
    }

    @Test
    fun bcvConversionTodayAndTomorrow_swapPresetsEmptyAmountAndCopy() {
        start()
        // 100 USD at 500 Bs./USD gives 100 × 500 = 50.000,00 VES, formatted with dot thousands and
        // comma decimals.
        type("amount_input", "100")
        assertResult("$ 100,00 USD =", "Bs. 50.000,00 VES", "1 USD = 500,00 Bs.")

        click("copy_result_button")
        // The copied text repeats the three result lines under a header line, each with its own
        // label.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(
            "Calculado con TasaYa Venezuela 🇻🇪\nMonto Origen: $ 100,00 USD\nEquivalente: Bs. 50.000,00 VES\nTasa Aplicada: 1 USD = 500,00 Bs.",
            clip
        )

        // Swapping makes VES the source while the amount 100 stays, so 100 / 500 = 0,20 USD.
        click("swap_button")
        assertResult("Bs. 100,00 VES =", "$ 0,20 USD", "1 USD = 500,00 Bs.")
        click("preset_500")
        assertResult("Bs. 500,00 VES =", "$ 1,00 USD", "1 USD = 500,00 Bs.")
        // An empty amount and 0 both give zeros. The check after the loop makes sure neither one
        // put NaN or infinity anywhere on screen.
        for (amount in listOf("", "0")) {
            type("amount_input", amount)
            assertResult("Bs. 0,00 VES =", "$ 0,00 USD", "1 USD = 500,00 Bs.")
        }
        assertEquals(0, compose.onAllNodes(hasText("NaN", substring = true) or hasText("∞", substring = true)).fetchSemanticsNodes().size)

        // The BCV publishes the next value date: the tomorrow tab converts at it, today stays.
        StubRatesServer.serve(usd = 510.0, eur = 560.0, valueDate = LocalDate.now(ZoneId.of("America/Caracas")).plusDays(1))
        compose.onNodeWithTag("refresh_button").performClick()
        // The source is swapped back to USD and preset 100 is chosen. The wait then polls until
        // the refresh has filled the tomorrow slot and enabled its button.
        click("swap_button")
        click("preset_100")
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodes(hasTestTag("rate_mode_tomorrow_button") and isEnabled())
                .fetchSemanticsNodes().isNotEmpty()
        }
        click("rate_mode_tomorrow_button")
        // Tomorrow gives 100 × 510 = 51.000,00, and switching back to today restores 100 × 500.
        assertResult("$ 100,00 USD =", "Bs. 51.000,00 VES", "1 USD = 510,00 Bs.")
        click("rate_mode_today_button")
        assertResult("$ 100,00 USD =", "Bs. 50.000,00 VES", "1 USD = 500,00 Bs.")
    }

    @Test
    fun tomorrowNotificationOpensTheCalculatorInTomorrowMode() {
        start()
        StubRatesServer.serve(usd = 510.0, eur = 560.0, valueDate = LocalDate.now(ZoneId.of("America/Caracas")).plusDays(1))
        compose.onNodeWithTag("refresh_button").performClick()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodes(hasTestTag("rate_mode_tomorrow_button") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // The permission is granted before sending so the post is not blocked for lack of it.
        // single() fails unless exactly one notification was posted.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationHelper.sendTomorrowRateNotification(context, 510.0, 560.0, null)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // A new activity starts from the intent saved in the notification's PendingIntent. Seeing
        // the 510 reference shows that it opened in tomorrow mode, and no tutorial wait is needed.
        compose.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            waitFor("result_reference", "1 USD = 510,00 Bs.")
        }
    }

    @Test
    fun savedCustomRateDrivesParConversionAndSurvivesRestart() {
        start()
        click("custom_rate_toggle")
        // The saved rate shows back in the field formatted as 900,00, which the wait checks before
        // moving on.
        type("custom_rate_input", "900")
        click("save_custom_rate_button")
        waitFor("custom_rate_input", "900,00")
        // The PAR source converts at the custom rate: 100 × 900 = 90.000,00 VES.
        click("source_PAR")
        type("amount_input", "100")
        waitFor("result_target", "Bs. 90.000,00 VES")
        assertResult("$ 100,00 USD =", "Bs. 90.000,00 VES", "1 USD = 900,00 Bs.")

        // An empty or zero rate can't be saved: the stored rate and the conversion stay.
        for (rate in listOf("", "0")) {
            type("custom_rate_input", rate)
            compose.onNodeWithTag("save_custom_rate_button").assertIsNotEnabled()
        }
        assertResult("$ 100,00 USD =", "Bs. 90.000,00 VES", "1 USD = 900,00 Bs.")

        // A new activity and view model read the rate back.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            // start(firstRun = false) still waits for the stub's 500 reference. Without retyping,
            // the fresh view model's starting amount of 1 gives 1 × 900 = Bs. 900,00 once PAR is
            // picked.
            start(firstRun = false)
            click("source_PAR")
            waitFor("result_target", "Bs. 900,00 VES")
        }
    }

    @Test
    fun usdtRefreshGoesThroughTheAdStandInToTheStub() {
        start()
        // The node's text is passed as the assertion message, so a failure shows what was there.
        assertTrue(textOf("comparison_usdt"), textOf("comparison_usdt").endsWith("Bs. 87.250,00"))
        click("usdt_refresh_button")
        // After the refresh the comparison uses the stub's 650 buy price. The figures fit a 100
        // USD basis: 100 × 650 = 65.000 and 100 × 500 = 50.000, so the difference of 15.000 is 30%
        // of 50.000.
        waitFor("comparison_usdt", "Bs. 65.000,00")
        assertEquals("Diferencia: Bs. 15.000,00 (30,00%)", textOf("comparison_difference"))
    }

    @Test
    fun quoteReceiptWithDiscountAndIvaAddsUpAndSharesAsTextAndImage() {
        start()
        type("amount_input", "100")
        // The receipt opens from the navigation drawer, and the wait confirms its preview rendered
        // before the switches are used.
        compose.onNodeWithTag("menu_hamburger_button").performClick()
        click("drawer_item_receipt")
        waitFor("receipt_preview", "TOTAL A PAGAR")
        click("receipt_discount_switch")
        type("receipt_discount_input", "10")
        click("receipt_iva_switch")
        compose.waitForIdle()

        val text = textOf("receipt_preview")
        // The base is 100 USD at 500, or 50.000. A 10% discount removes 5.000 to leave 45.000,
        // then 16% IVA on that discounted subtotal adds 7.200, for a total of 52.200. Each Bs.
        // figure divided by 500 gives its dollar figure, such as 52.200 / 500 = 104,40.
        listOf(
            "🇺🇸 *Monto en Divisa:* $ 100,00 USD",
            "🇻🇪 *Subtotal Base en VES:* Bs. 50.000,00",
            "🏷️ *Descuento (10%):* -Bs. 5.000,00 (-$ 10,00)",
            "📋 *Subtotal c/ Descuento:* Bs. 45.000,00 ($ 90,00)",
            "🏛️ *IVA (16%):* +Bs. 7.200,00 (+$ 14,40)",
            "💰 *TOTAL A PAGAR (VES):* Bs. 52.200,00",
            "💵 *Total Equivalente:* $ 104,40 USD"
        ).forEach { assertTrue(it, text.contains(it)) }

        val app = shadowOf(compose.activity.application)
        // nextStartedActivity removes the intent it returns, so each call gets the next one
        // started. Sharing goes through a chooser that wraps the real intent in EXTRA_INTENT.
        fun sharedIntent(): Intent {
            val chooser = app.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        compose.onNodeWithTag("share_text_button").performClick()
        val shared = sharedIntent()
        // The shared text must equal the preview exactly, including its asterisk markup.
        assertEquals("text/plain" to text, shared.type to shared.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithTag("share_image_button").performClick()
        val image = sharedIntent()
        val uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image goes out as a content uri from the app's FileProvider authority rather than as
        // a file uri.
        assertEquals(listOf("image/png", "content", "com.example.fileprovider"), listOf(image.type, uri.scheme, uri.authority))
        // The provider's path maps the uri onto the PNG written in the cache's receipts folder.
        assertTrue(File(context.cacheDir, "receipts/${uri.lastPathSegment}").length() > 0)
    }
}
