/*
 * Drives MainActivity the way a user would, against the stub rates server and a database emptied
 * before each test, and checks what the screen, the view model and the notification manager show
 * afterwards. A RuleChain resets the database and starts the server before the activity launches.
 * The helpers poll the Compose tree or the view model through waitFor, which advances
 * Robolectric's main looper and also lets real time pass for background work. Rates change only
 * when a test calls StubRatesServer.serve with new values and then triggers a refresh, so each
 * expected number in a test comes from the last serve call before it.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.CurrencyType
import com.example.ui.viewmodel.TasaYaViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The main screen as MainActivity shows it, against the stub rates server, on an empty database.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The compose rule is not a rule on its own but sits inside this chain, so the database reset
     * and the stub server start finish before MainActivity is launched and makes its first
     * refresh.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // With the database gone, every test starts as a first start, which is why each test
            // has to get past the tutorial.
            closeAppDatabase(app)
            // These are the rates the first refresh sees; the price alert test waits for USD to
            // reach 500.0 before setting its target above it.
            StubRatesServer.serve(usd = 500.0, eur = 550.0)
        }
    }).around(compose)

    /**
     * ViewModelProvider on the activity returns the instance the screen already uses, so its state
     * matches what is on screen.
     */
    private fun vm() = ViewModelProvider(compose.activity)[TasaYaViewModel::class.java]

    /**
     * Null until ratesState holds a USD entry, so comparing it with a number simply stays false
     * while the first refresh is pending.
     */
    private fun usdRate() = vm().ratesState.value.firstOrNull { it.currency == CurrencyType.USD }?.rateToday

    /** Runs the main looper (the view model's refresh waits 500 ms on it) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 seconds of wall-clock time, checking the condition after each idle.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            if (condition()) return
            // Advancing the paused main looper by 50 ms at a time moves the view model's delayed
            // work forward, and the real sleep gives the IO threads that talk to the stub server
            // time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // Fails the test rather than letting it hang when the condition never holds.
        throw AssertionError("condition not met in time")
    }

    /**
     * Opens the drawer, checks it is shown, then scrolls to the entry before clicking, since
     * entries lower in the list may be outside the visible area.
     */
    private fun drawer(tag: String) {
        compose.onNodeWithTag("menu_hamburger_button").performClick()
        compose.onNodeWithTag("app_navigation_drawer").assertIsDisplayed()
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches, which is
     * what lets the matcher be polled.
     */
    private fun waitForNode(matcher: SemanticsMatcher) = waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the tutorial's skip button first, because the dialog appears only after the
     * tutorial flag has been read.
     */
    private fun skipTutorial() {
        waitForNode(hasText("Omitir"))
        compose.onNodeWithText("Omitir").performClick()
    }

    /**
     * Reads Robolectric's shadow of the notification manager; price alerts are picked out from
     * other notifications by a title that starts with 🎯.
     */
    private fun priceAlertNotifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.extras.getString("android.title").orEmpty().startsWith("🎯") }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun firstStartShowsScreenAsksPermissionAndTutorialOnce_themeSurvivesRestart() {
        // Header, tab content, ad banner and bottom bar; POST_NOTIFICATIONS is asked for
        compose.onNodeWithTag("menu_hamburger_button").assertIsDisplayed()
        // The calculator tab is the selected one when the app opens.
        compose.onNodeWithTag("nav_tab_calculator").assertIsSelected()
        // Only existence is checked for the banner container, not whether it is displayed.
        compose.onNodeWithTag("startio_banner_container").assertExists()
        // The shadow activity records the last permission request, which must include
        // POST_NOTIFICATIONS.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // Draws the whole window into a bitmap and saves it as a PNG for inspection.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshots/main-screen.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Tutorial on first start, step by step to the end
        waitForNode(hasTestTag("tutorial_dialog"))
        // Steps one to four each show their counter and a next button; the fifth step has the
        // start button instead.
        repeat(4) {
            compose.onNodeWithText("PASO ${it + 1} de 5", substring = true).assertExists()
            compose.onNodeWithText("Siguiente").performClick()
        }
        compose.onNodeWithText("¡Comenzar!").performClick()
        compose.onNodeWithTag("tutorial_dialog").assertDoesNotExist()
        // From the drawer it starts again at the first step
        drawer("drawer_item_tutorial")
        compose.onNodeWithText("PASO 1 de 5", substring = true).assertExists()
        skipTutorial()

        // Header toggle and drawer chips change the theme (the toggle describes the mode it switches to)
        compose.onNodeWithTag("theme_toggle_button").performClick()
        // The first click switches to dark mode, so the toggle now offers light mode.
        waitForNode(hasContentDescription("Cambiar a Modo Claro"))
        // The light chip sets light mode, so the toggle offers dark mode again.
        drawer("theme_chip_light")
        waitForNode(hasContentDescription("Cambiar a Modo Oscuro"))
        // The drawer stays open after a theme chip is clicked, so the dark chip is clicked without
        // opening the drawer again.
        compose.onNodeWithTag("theme_chip_dark").performClick()
        waitForNode(hasContentDescription("Cambiar a Modo Claro"))
        // The drawer also shows the stored preference as text.
        waitForNode(hasText("Preferencia de tema: Modo Oscuro"))

        // A new activity on the same database: dark theme kept, no tutorial
        compose.activityRule.scenario.close()
        // The new activity reads the same database file, so the dark theme and the completed
        // tutorial must both come back from storage.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForNode(hasContentDescription("Cambiar a Modo Claro"))
            // Waits until the new view model has loaded the tutorial flag as true; otherwise the
            // check below could pass before the dialog had any chance to appear.
            scenario.onActivity { val vm = ViewModelProvider(it)[TasaYaViewModel::class.java]; waitFor { vm.isTutorialCompleted.value == true } }
            compose.onNodeWithTag("tutorial_dialog").assertDoesNotExist()
        }
    }

    @Test
    fun drawerEntriesSelectTabsOpenDialogsAndRefresh() {
        skipTutorial()
        // Each pair is a drawer entry tag and the suffix of the bottom-bar tab it must select.
        val tabs = listOf(
            "drawer_item_history" to "history", "drawer_item_ai_studio" to "ai_studio",
            "drawer_item_payment_methods" to "payments", "drawer_item_about" to "about", "drawer_item_home" to "calculator"
        )
        for ((item, tab) in tabs) {
            drawer(item)
            compose.onNodeWithTag("nav_tab_$tab").assertIsSelected()
            // Choosing an entry closes the drawer.
            compose.onNodeWithTag("app_navigation_drawer").assertIsNotDisplayed()
            if (tab == "history") compose.onNodeWithTag("rate_history_screen").assertExists()
            // The About tab shows the build's version name.
            if (tab == "about") compose.onNodeWithText("Versión ${BuildConfig.VERSION_NAME}").assertExists()
        }
        // The bottom bar, and back from the history to the calculator
        compose.onNodeWithTag("nav_tab_history").performClick()
        // The history screen's back button returns to the calculator tab.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithTag("nav_tab_calculator").assertIsSelected()

        drawer("drawer_item_charts")
        // The charts entry opens a dialog instead of changing tabs.
        compose.onNodeWithTag("chart_dialog").assertExists()
        compose.onNodeWithText("Cerrar").performClick()
        drawer("drawer_item_widgets")
        // The widgets entry opens an information dialog; its button closes the dialog tagged
        // future_feature_dialog.
        compose.onNodeWithText("📱 Widgets de Escritorio TasaYa").assertExists()
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithTag("future_feature_dialog").assertDoesNotExist()

        // New rates are served before the drawer refresh, so a USD value of 530.0 proves that the
        // refresh fetched again.
        StubRatesServer.serve(usd = 530.0, eur = 560.0)
        drawer("drawer_item_refresh")
        waitFor { usdRate() == 530.0 }
        compose.onNodeWithTag("app_navigation_drawer").assertIsNotDisplayed()
    }

    @Test
    fun savedPriceAlertFiresOnCrossingRefreshUntilItsFlagIsOff() {
        skipTutorial()
        // Waits for the first refresh, so the alert is saved while USD is at 500.0, below the 505
        // target.
        waitFor { usdRate() == 500.0 }
        // Without the granted permission, no notification could be posted and the wait below would
        // time out.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        drawer("drawer_item_price_alerts")
        compose.onNodeWithTag("switch_alert_USD").performClick()
        compose.onNodeWithTag("target_price_input").performTextReplacement("505")
        compose.onNodeWithTag("save_price_alert_button").performClick()
        // Saving is asynchronous, so the test waits until the view model lists an enabled USD
        // alert.
        waitFor { vm().priceAlerts.value.any { it.currency == CurrencyType.USD && it.enabled } }
        // At 500.0 the target has not been reached yet, so no alert notification exists.
        assertEquals(0, priceAlertNotifications().size)

        // The next refresh crosses the target
        StubRatesServer.serve(usd = 510.0, eur = 550.0)
        compose.onNodeWithTag("refresh_button").performClick()
        // The refresh moves USD from 500.0 to 510.0, past 505.
        waitFor { priceAlertNotifications().isNotEmpty() }

        // Price alerts off: the shown one goes, and a further crossing posts none
        drawer("drawer_item_notifications")
        // Switching price alerts off removes the alert already shown, which the next line checks
        // right away.
        compose.onNodeWithTag("notif_switch_alerts").performClick()
        assertEquals(0, priceAlertNotifications().size)
        // Closes the notifications dialog so the refresh button can be reached.
        compose.onNodeWithText("Listo").performClick()
        StubRatesServer.serve(usd = 520.0, eur = 550.0)
        compose.onNodeWithTag("refresh_button").performClick()
        // Waiting for 520.0 makes sure this refresh has finished before the notifications are
        // counted.
        waitFor { usdRate() == 520.0 }
        assertEquals(0, priceAlertNotifications().size)
    }
}
