/*
 * Holds the pieces shared by the screen tests, the database-reset rule and the openTab helper,
 * plus a payments-tab test. FreshDatabaseRule runs first, so the MainActivity launched by the
 * compose rule opens on an empty database. openTab dismisses the tutorial when one is expected,
 * then picks a bottom-bar tab. The test adds, edits and copies a payment method, then deletes it
 * after a restart, checking the clipboard text against the view model's own conversion.
 */
package com.example.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.closeAppDatabase
import com.example.data.local.TasaYaDatabase
import com.example.data.model.CurrencyType
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.NumberFormatUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric keeps statics between tests, so the Room singleton would carry one test's rows into
 * the next; each test starts from an empty database and closes it at its end.
 */
class FreshDatabaseRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        closeAppDatabase(context)
        // Opened here on this test's files, before a job left from an earlier test can reopen it on its own.
        TasaYaDatabase.getDatabase(context)
    }

    /**
     * Closes the database after each test, so the next test's before() starts from a closed
     * singleton.
     */
    override fun after() = closeAppDatabase(ApplicationProvider.getApplicationContext())
}

/**
 * Closes the first-run tutorial when asked, then picks a bottom-bar tab (MainNavTab route).
 */
fun AndroidComposeTestRule<*, *>.openTab(route: String, firstRun: Boolean = true) {
    // Callers that already dismissed the tutorial in this database pass false, because waiting for
    // a skip button that never appears would time out after 10 s.
    if (firstRun) {
        waitUntil(10_000) { onAllNodes(hasText("Omitir")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Omitir").performClick()
    }
    // The tab tag is nav_tab_ plus the route, so "payments" gives nav_tab_payments.
    onNode(hasTestTag("nav_tab_$route")).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaymentMethodsScreenTest {
    @get:Rule(order = 0) val freshDb = FreshDatabaseRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fields are found as editable nodes whose text includes the label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Reads the first item of the primary clip, and the non-null assertions fail if nothing has
     * been copied.
     */
    private fun clipboardText(): String =
        ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun paymentMethodIsAddedEditedCopiedAndDeletedAndSurvivesARestart() {
        compose.openTab("payments")
        // Bank entries in the picker start with the bank code, while the saved card shows the name
        // followed by the code in brackets.
        compose.onNodeWithText("Agregar").performClick()
        field("Nombre").performTextInput("Mi Pago Móvil")
        compose.onNodeWithText("Elegir banco").performClick()
        compose.onNodeWithText("0134 - Banesco Banco Universal C.A.").performScrollTo().performClick()
        field("Cédula / RIF").performTextInput("V-12345678")
        field("Teléfono").performScrollTo().performTextInput("04141234567")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        waitForText("Banesco Banco Universal C.A. (0134)")

        compose.onNodeWithText("Editar").performClick()
        // performTextInput appends, so the field is cleared before the new number goes in.
        field("Teléfono").performScrollTo().performTextClearance()
        field("Teléfono").performTextInput("04241112233")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        waitForText("04241112233")

        // Both copies carry the calculator's current conversion (1 USD to VES at start).
        val vm = ViewModelProvider(compose.activity)[TasaYaViewModel::class.java]
        // The expected amount comes from the view model's own calculation with the loaded rates
        // and current input, so the check does not depend on a fixed rate.
        val conversion = vm.calculateConversion(vm.ratesState.value, vm.inputAmount.value, CurrencyType.USD, CurrencyType.VES)
        compose.onNodeWithText("Copiar").performClick()
        val chat = clipboardText()
        assertTrue(chat, chat.contains("🏦 *Datos de Pago (Mi Pago Móvil):*"))
        assertTrue(chat, chat.contains("• *Teléfono:* 04241112233"))
        assertTrue(chat, chat.contains("*Monto Origen:* $ 1,00 USD"))
        compose.onNodeWithText("Copiar para banco").performClick()
        // The bank copy is one line of fields split by " | ", with the amount formatted by
        // NumberFormatUtil.
        assertEquals(
            "Banco: Banesco Banco Universal C.A. | CI: V-12345678 | Tlf: 04241112233 | Monto: Bs. ${NumberFormatUtil.formatNumber(conversion.targetAmount)}",
            clipboardText()
        )

        // A new activity with a new view model reads the method back from the database.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openTab("payments", firstRun = false)
            waitForText("04241112233")
            compose.onNodeWithText("Eliminar").performClick()
            // Waits until no node has exactly the method's name, so the delete has reached the
            // list before the empty message is checked.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mi Pago Móvil")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Aún no tienes métodos de pago guardados.").assertExists()
        }
    }
}
