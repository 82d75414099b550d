/*
 * Checks that the merchant directory and the settings modal change state through the UI, and that
 * those changes are still there after a restart. The order-0 rule seeds the database and the stub
 * before the compose rule launches MainActivity. Tests drive the screens by test tags and content
 * descriptions and wait on semantics matchers. Where the screen alone can't show a result, they
 * confirm it through MerchantRepository, the view model or a direct preference write.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.StubRatesServer
import com.example.closeAppDatabase
import com.example.data.local.ExchangeRateEntity
import com.example.data.local.TasaYaDatabase
import com.example.data.local.UserPreferenceEntity
import com.example.data.model.AcceptedPayment
import com.example.data.model.MerchantCategory
import com.example.data.model.RateMode
import com.example.data.repository.MerchantRepository
import com.example.ui.viewmodel.TasaYaViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

/**
 * The merchant directory and the settings modal, run from MainActivity. A "restart" closes the
 * activity and launches a new one, so a new view model reads everything back from storage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MerchantsAndSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A fresh database with a USD row for today, the tutorial already finished, and the stub
     * publishing tomorrow's rate, so the first refresh fills the tomorrow slot.
     */
    @get:Rule(order = 0)
    val seeded = object : ExternalResource() {
        // Blocks until the suspending DAO writes finish, so the activity launched next by the
        // compose rule reads these rows.
        override fun before() = runBlocking {
            closeAppDatabase(context)
            val db = TasaYaDatabase.getDatabase(context)
            val today = LocalDate.now(ZoneId.of("America/Caracas"))
            // The row's date and the stub's tomorrow date both come from the same Caracas date, so
            // they land exactly one day apart.
            db.exchangeRateDao().insertRate(ExchangeRateEntity("USD", 500.0, valueDateToday = today.toString()))
            db.userPreferenceDao().setPreference(UserPreferenceEntity("tutorial_completed", "true"))
            StubRatesServer.serve(usd = 510.0, eur = 560.0, valueDate = today.plusDays(1))
        }

        override fun after() = closeAppDatabase(context)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * use closes the new scenario after the block, even when an assertion inside it fails.
     */
    private fun restart(block: (ActivityScenario<MainActivity>) -> Unit) {
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use(block)
    }

    /**
     * Polls the merged tree for up to 10 s and fails with a timeout if no node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The directory is reached from the drawer, not the bottom bar. The scroll reaches drawer
     * items below the fold.
     */
    private fun openMerchants() {
        compose.onNodeWithTag("menu_hamburger_button").performClick()
        compose.onNodeWithTag("drawer_item_merchants").performScrollTo().performClick()
        waitFor(hasTestTag("merchants_screen"))
    }

    /**
     * Sections are tagged by name, so NOTIFICATIONS gives settings_section_NOTIFICATIONS.
     */
    private fun openSettingsPart(section: String) {
        compose.onNodeWithTag("settings_section_$section").performScrollTo().performClick()
    }

    @Test
    fun directoryFiltersKeepsFavouritesAndAddsAndDeletesCustomMerchants() {
        // Starting from the history tab lets the Back check below show that the directory returns
        // there.
        compose.onNodeWithTag("nav_tab_history").performClick()
        openMerchants()

        // The pharmacy filter shows only pharmacy entries, so names from other categories must be
        // absent.
        compose.onNodeWithTag("merchant_filter_PHARMACY").performClick()
        compose.onNodeWithText("Farmatodo").assertExists()
        compose.onNodeWithText("Locatel").assertExists()
        listOf("Traki", "Tiendas Daka", "Gama Supermercados", "Arturo's").forEach {
            compose.onNodeWithText(it).assertDoesNotExist()
        }
        // The favourite button's description turns from Agregar to Quitar once set, which is how
        // the check after the restart finds it.
        compose.onNodeWithContentDescription("Agregar a favoritos: Locatel").performScrollTo().performClick()

        // A custom merchant with two payment types shows under its category only.
        compose.onNodeWithContentDescription("Agregar comercio").performClick()
        compose.onNodeWithTag("merchant_form_name").performTextInput("Bodegón La Esquina")
        compose.onNodeWithTag("merchant_form_category_SUPERMARKET").performScrollTo().performClick()
        compose.onNodeWithTag("merchant_form_payment_ZELLE").performScrollTo().performClick()
        compose.onNodeWithTag("merchant_form_payment_BINANCE_USDT").performScrollTo().performClick()
        compose.onNodeWithTag("merchant_form_save").performClick()
        // The pharmacy filter is still active, so the new supermarket entry stays hidden until its
        // own filter is chosen.
        compose.onNodeWithText("Bodegón La Esquina").assertDoesNotExist()
        compose.onNodeWithTag("merchant_filter_SUPERMARKET").performScrollTo().performClick()
        // single() fails unless exactly one custom merchant is stored. The category and payments
        // are read from the repository, not from the screen.
        val custom = MerchantRepository.getCustomMerchants(context).single()
        assertEquals(MerchantCategory.SUPERMARKET to listOf(AcceptedPayment.ZELLE, AcceptedPayment.BINANCE_USDT), custom.category to custom.acceptedPayments)
        listOf("Bodegón La Esquina", "Zelle", "Binance USDT").forEach {
            // Matching inside the card tagged with the merchant's id keeps the name and payment
            // labels from matching the form or other cards.
            compose.onNode(hasText(it) and hasAnyAncestor(hasTestTag("merchant_card_${custom.id}"))).assertExists()
        }

        // Back returns to the tab the directory covered.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithTag("rate_history_screen").assertExists()

        // After the restart the favourite still shows as set. Deleting the custom merchant clears
        // both the list and the repository.
        restart {
            openMerchants()
            compose.onNodeWithContentDescription("Quitar de favoritos: Locatel").assertExists()
            compose.onNodeWithContentDescription("Eliminar comercio: Bodegón La Esquina").performScrollTo().performClick()
            compose.onNodeWithText("Bodegón La Esquina").assertDoesNotExist()
            assertEquals(emptyList<Any>(), MerchantRepository.getCustomMerchants(context))
        }
    }

    @Test
    fun eachSettingsPartChangesWhatItNamesAndKeepsItAfterARestart() {
        // Every part used below sits in the one modal opened from the header button.
        compose.onNodeWithTag("header_settings_button").performClick()

        openSettingsPart("NOTIFICATIONS")
        // One tap turns the usdt switch off, so it starts on.
        compose.onNodeWithTag("notif_switch_usdt").performScrollTo().performClick()
        compose.onNodeWithTag("notif_switch_usdt").assertIsOff()

        // Opening a part closes the one before.
        openSettingsPart("RATE_MODE")
        compose.onNodeWithTag("notif_switch_usdt").assertDoesNotExist()
        // DISPONIBLE appears once the stub's refresh has filled the tomorrow slot, and the mode
        // buttons are used only after that.
        waitFor(hasText("DISPONIBLE", substring = true))
        // The button is matched inside settings_modal so that a node with the same tag elsewhere
        // can't make the match ambiguous. Establecer then stores the choice.
        compose.onNode(hasTestTag("rate_mode_tomorrow_button") and hasAnyAncestor(hasTestTag("settings_modal"))).performScrollTo().performClick()
        compose.onNode(hasText("Establecer", substring = true) and hasAnyAncestor(hasTestTag("settings_modal"))).performScrollTo().performClick()

        openSettingsPart("APPEARANCE")
        compose.onNodeWithTag("settings_theme_DARK").performScrollTo().performClick()
        // The dark choice is waited for, while the currency choice below is asserted at once.
        waitFor(hasTestTag("settings_theme_DARK") and isSelected())

        openSettingsPart("DEFAULT_CURRENCY")
        compose.onNodeWithTag("settings_currency_EUR").performScrollTo().performClick()
        compose.onNodeWithTag("settings_currency_EUR").assertIsSelected()

        // onActivity runs on the main thread with the new activity, so the view model read here is
        // the new instance that loaded its mode from storage.
        restart { scenario ->
            scenario.onActivity {
                assertEquals(RateMode.TOMORROW, ViewModelProvider(it)[TasaYaViewModel::class.java].selectedRateMode.value)
            }
            compose.onNodeWithTag("header_settings_button").performClick()
            openSettingsPart("NOTIFICATIONS")
            compose.onNodeWithTag("notif_switch_usdt").performScrollTo().assertIsOff()
            openSettingsPart("RATE_MODE")
            // GUARDADA marks the stored mode in the rate-mode part.
            compose.onNode(hasText("GUARDADA") and hasAnyAncestor(hasTestTag("settings_modal"))).performScrollTo().assertExists()
            openSettingsPart("APPEARANCE")
            compose.onNodeWithTag("settings_theme_DARK").performScrollTo().assertIsSelected()
            openSettingsPart("DEFAULT_CURRENCY")
            compose.onNodeWithTag("settings_currency_EUR").performScrollTo().assertIsSelected()
        }
    }

    @Test
    fun restoreReportsTheStoredAdsStatus() {
        compose.onNodeWithTag("header_settings_button").performClick()
        // Before any purchase the status reads active ads, and restore finds nothing.
        openSettingsPart("PREMIUM_NO_ADS")
        compose.onNodeWithText("Anuncios activos", substring = true).assertExists()
        compose.onNodeWithTag("restore_purchases_button").performClick()
        waitFor(hasText("No se encontraron compras para restaurar."))

        // The flag is written straight to the preferences with no purchase flow. The open screen
        // picks it up without a restart, and restore then reports the purchase as restored.
        runBlocking {
            TasaYaDatabase.getDatabase(context).userPreferenceDao().setPreference(UserPreferenceEntity("ads_removed_status", "true"))
        }
        waitFor(hasText("Anuncios eliminados", substring = true))
        compose.onNodeWithTag("restore_purchases_button").performClick()
        waitFor(hasText("Compra restaurada: Sin Anuncios activo."))
    }
}
