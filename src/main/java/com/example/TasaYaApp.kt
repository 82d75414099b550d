/*
 * Builds the app's only Compose screen around one TasaYaViewModel: it collects the view model's
 * StateFlows and keeps local flags for the selected bottom tab, the merchants overlay and each
 * dialog, and those flags alone decide what is drawn. The drawer, header bar and bottom bar only
 * flip these flags or call view model methods. Drawer callbacks run their helpers on the
 * composition's coroutine scope and hand them the DrawerState. The body shows MerchantsScreen
 * while its flag is set and otherwise the screen for the selected tab, and the dialogs are
 * composed after the drawer, each driven by its own flag. Three LaunchedEffects handle the
 * notification permission, the first-run tutorial and one-shot snackbar messages.
 */
package com.example

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.ThemeMode
import com.example.ui.components.AppNavigationDrawer
import com.example.ui.components.HeaderBar
import com.example.ui.components.MainNavTab
import com.example.ui.components.PriceAlertsModal
import com.example.ui.components.RateHistoryChartSection
import com.example.ui.components.StartIoBanner
import com.example.ui.screens.AboutScreen
import com.example.ui.screens.AiStudioScreen
import com.example.ui.screens.CalculatorScreen
import com.example.ui.screens.MerchantsScreen
import com.example.ui.screens.NotificationsDialog
import com.example.ui.screens.PaymentMethodsScreen
import com.example.ui.screens.QuoteReceiptModal
import com.example.ui.screens.RateHistoryScreen
import com.example.ui.screens.SettingsModal
import com.example.ui.screens.TutorialDialog
import com.example.ui.screens.closeDrawerAndRefreshRates
import com.example.ui.screens.closeDrawerAndShowAbout
import com.example.ui.screens.closeDrawerAndShowAiStudio
import com.example.ui.screens.closeDrawerAndShowCalculator
import com.example.ui.screens.closeDrawerAndShowFutureFeature
import com.example.ui.screens.closeDrawerAndShowNotifications
import com.example.ui.screens.closeDrawerAndShowSettings
import com.example.ui.screens.closeDrawerAndStartTutorial
import com.example.ui.screens.closeDrawerShowChart
import com.example.ui.screens.closeDrawerShowHistory
import com.example.ui.screens.closeDrawerShowMerchants
import com.example.ui.screens.closeDrawerShowPayments
import com.example.ui.screens.closeDrawerShowPriceAlerts
import com.example.ui.screens.closeDrawerShowQuoteReceipt
import com.example.ui.screens.toggleDrawer
import com.example.ui.theme.TasaYaTheme
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.NotificationHelper
import kotlinx.coroutines.launch

/**
 * Pantalla principal: menú lateral, cabecera, pestañas inferiores y los diálogos que abre el menú.
 * El ViewModel es el de la actividad, así que sobrevive a los cambios de configuración.
 */
@Composable
fun TasaYaApp(viewModel: TasaYaViewModel = viewModel()) {
    // themeMode feeds TasaYaTheme directly, while the derived isDark is what screens, the banner
    // and toggleTheme receive.
    val themeMode by viewModel.themeMode.collectAsState()
    // SYSTEM reads the device setting during composition, so isDark follows a system theme change
    // while themeMode stays SYSTEM; for example SYSTEM on a device in dark mode gives isDark =
    // true.
    val isDark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    TasaYaTheme(themeMode = themeMode) {
        val context = LocalContext.current
        // Jobs launched on this scope are cancelled when TasaYaApp leaves composition; every
        // drawer callback below runs on it.
        val scope = rememberCoroutineScope()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        // Held with plain remember, so a snackbar that is showing is not restored after the
        // activity is recreated.
        val snackbarHostState = remember { SnackbarHostState() }

        // Each collectAsState starts from the StateFlow's current value and recomposes this
        // function whenever the view model emits a new one.
        val ratesState by viewModel.ratesState.collectAsState()
        val rateHistory by viewModel.rateHistory.collectAsState()
        val priceAlerts by viewModel.priceAlerts.collectAsState()
        val notificationPreferences by viewModel.notificationPreferences.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val isAdsRemoved by viewModel.isAdsRemoved.collectAsState()
        // Nullable: the tutorial effect below treats null and true the same way.
        val isTutorialCompleted by viewModel.isTutorialCompleted.collectAsState()
        val userMessage by viewModel.userMessage.collectAsState()

        // Estado de navegación y de los diálogos que abre el menú lateral
        val selectedNavTab = rememberSaveable { mutableStateOf(MainNavTab.CALCULATOR) }
        // rememberSaveable keeps these flags across rotation and process recreation, so an open
        // dialog or overlay reopens in the same state.
        val showMerchantsScreen = rememberSaveable { mutableStateOf(false) }
        val showSettingsModal = rememberSaveable { mutableStateOf(false) }
        val showQuoteReceiptModal = rememberSaveable { mutableStateOf(false) }
        val showPriceAlertsDialog = rememberSaveable { mutableStateOf(false) }
        val showChartDialog = rememberSaveable { mutableStateOf(false) }
        val showNotificationsDialog = rememberSaveable { mutableStateOf(false) }
        val showTutorialModal = rememberSaveable { mutableStateOf(false) }
        // Current tutorial step, kept here rather than inside TutorialDialog so that rotating
        // mid-tutorial resumes at the same step.
        val tourStepIndex = rememberSaveable { mutableStateOf(0) }
        // Title and description of the future-feature dialog, or null while it is hidden; unlike
        // the flags above it uses plain remember, so this dialog is not restored after the
        // activity is recreated.
        val futureFeatureDialogData = remember { mutableStateOf<Pair<String, String>?>(null) }

        // Sin este permiso (Android 13+) NotificationHelper no publica ninguna notificación.
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
        // Keyed on Unit, so it runs each time this composable enters composition, including after
        // activity recreation; once the permission is granted the check stops it from asking
        // again, and since the result callback is empty a denial is simply ignored here.
        LaunchedEffect(Unit) {
            // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU); below that
            // nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationHelper.hasPermission(context)) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // El tutorial se muestra en el primer inicio, mientras no se haya terminado (null = aún sin leer).
        LaunchedEffect(isTutorialCompleted) {
            // Compared with == false because the value is Boolean?; only an explicit false opens
            // the tutorial, always from step 0.
            if (isTutorialCompleted == false) {
                tourStepIndex.value = 0
                showTutorialModal.value = true
            }
        }

        // Cada mensaje del ViewModel se muestra una vez y luego se limpia.
        LaunchedEffect(userMessage) {
            // showSnackbar suspends until the snackbar goes away, so the message is cleared only
            // after it has been shown; if a different message arrives first, the effect restarts
            // with it and the earlier wait is cancelled.
            userMessage?.let {
                snackbarHostState.showSnackbar(it)
                viewModel.clearUserMessage()
            }
        }

        // Rutas que compara AppNavigationDrawer
        val currentRoute = if (showMerchantsScreen.value) "merchants" else when (selectedNavTab.value) {
            MainNavTab.CALCULATOR -> "home"
            MainNavTab.AI_STUDIO -> "ai_studio"
            MainNavTab.PAYMENTS -> "payment_methods"
            MainNavTab.HISTORY -> "history"
            MainNavTab.ABOUT -> "about"
        }

        // Tab-changing helpers get showMerchantsScreen together with selectedNavTab, dialog
        // helpers get only their own flag, and theme selection goes straight to the view model
        // without closing the drawer.
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                AppNavigationDrawer(
                    currentRoute = currentRoute,
                    themeMode = themeMode,
                    onSelectThemeMode = { viewModel.setThemeMode(it) },
                    onNavigateHome = { scope.launch { closeDrawerAndShowCalculator(drawerState, showMerchantsScreen, selectedNavTab) } },
                    onNavigateAiStudio = { scope.launch { closeDrawerAndShowAiStudio(drawerState, showMerchantsScreen, selectedNavTab) } },
                    onNavigateHistory = { scope.launch { closeDrawerShowHistory(drawerState, showMerchantsScreen, selectedNavTab) } },
                    onNavigatePaymentMethods = { scope.launch { closeDrawerShowPayments(drawerState, showMerchantsScreen, selectedNavTab) } },
                    onNavigateMerchants = { scope.launch { closeDrawerShowMerchants(drawerState, showMerchantsScreen) } },
                    onOpenPriceAlerts = { scope.launch { closeDrawerShowPriceAlerts(drawerState, showPriceAlertsDialog) } },
                    onOpenCharts = { scope.launch { closeDrawerShowChart(drawerState, showChartDialog) } },
                    onOpenReceiptModal = { scope.launch { closeDrawerShowQuoteReceipt(drawerState, showQuoteReceiptModal) } },
                    onOpenSettings = { scope.launch { closeDrawerAndShowSettings(drawerState, showSettingsModal) } },
                    onOpenTutorial = { scope.launch { closeDrawerAndStartTutorial(drawerState, tourStepIndex, showTutorialModal) } },
                    onOpenAbout = { scope.launch { closeDrawerAndShowAbout(drawerState, showMerchantsScreen, selectedNavTab) } },
                    onOpenNotificationsSettings = { scope.launch { closeDrawerAndShowNotifications(drawerState, showNotificationsDialog) } },
                    onRefreshRates = { scope.launch { closeDrawerAndRefreshRates(drawerState, viewModel) } },
                    onFutureFeatureClick = { title, desc ->
                        scope.launch { closeDrawerAndShowFutureFeature(drawerState, title, desc, futureFeatureDialogData) }
                    }
                )
            }
        ) {
            // The header's settings button sets showSettingsModal directly, and its refresh calls
            // refreshRates without touching the drawer; onToggleTheme passes the effective isDark,
            // so SYSTEM mode toggles from what is actually shown.
            Scaffold(
                topBar = {
                    HeaderBar(
                        isRefreshing = isRefreshing,
                        themeMode = themeMode,
                        onToggleTheme = { viewModel.toggleTheme(isDark) },
                        onMenuClicked = { scope.launch { toggleDrawer(drawerState) } },
                        onRefreshClicked = { viewModel.refreshRates() },
                        onSettingsClicked = { showSettingsModal.value = true }
                    )
                },
                bottomBar = {
                    Column {
                        // The banner sits above the navigation bar in the same Column and
                        // disappears as soon as isAdsRemoved turns true.
                        if (!isAdsRemoved) {
                            StartIoBanner(isDark = isDark)
                        }
                        NavigationBar {
                            // One item per MainNavTab entry; no item is marked selected while the
                            // merchants overlay is up, and tapping any item closes the overlay
                            // before switching tabs.
                            MainNavTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = selectedNavTab.value == tab && !showMerchantsScreen.value,
                                    onClick = {
                                        showMerchantsScreen.value = false
                                        selectedNavTab.value = tab
                                    },
                                    icon = { Icon(tab.icon, contentDescription = null) },
                                    label = { Text(tab.title, maxLines = 1, style = MaterialTheme.typography.labelSmall) },
                                    modifier = Modifier.testTag("nav_tab_${tab.route}")
                                )
                            }
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) }
            ) { innerPadding ->
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    // The merchants screen replaces the tab content without changing
                    // selectedNavTab, so going back returns to the tab that was open before.
                    if (showMerchantsScreen.value) {
                        // Directorio de comercios: cubre la pestaña actual
                        MerchantsScreen(viewModel, onNavigateBack = { showMerchantsScreen.value = false })
                    } else {
                        when (selectedNavTab.value) {
                            // Opening the quote receipt here only sets the flag; the modal itself
                            // is composed further down, outside the Scaffold.
                            MainNavTab.CALCULATOR -> CalculatorScreen(viewModel, isDark, onOpenQuoteReceipt = { showQuoteReceiptModal.value = true }, onNavigateToPayments = { selectedNavTab.value = MainNavTab.PAYMENTS })
                            // Loading an amount sets the preset and then the source currency on
                            // the view model, and only after that switches to the calculator tab.
                            MainNavTab.AI_STUDIO -> AiStudioScreen(
                                vm = viewModel,
                                onBack = { selectedNavTab.value = MainNavTab.CALCULATOR },
                                onLoadAmountIntoCalculator = { amount, currency ->
                                    viewModel.applyPreset(amount)
                                    viewModel.setSourceCurrency(currency)
                                    selectedNavTab.value = MainNavTab.CALCULATOR
                                },
                                onOpenQuoteReceipt = { showQuoteReceiptModal.value = true },
                                onNavigateToPaymentMethods = { selectedNavTab.value = MainNavTab.PAYMENTS },
                                isDark = isDark,
                                isDrawerMode = false
                            )
                            MainNavTab.PAYMENTS -> PaymentMethodsScreen(vm = viewModel, isDark = isDark)
                            // Receives the already collected rateHistory list instead of the view
                            // model, and its back action always lands on the calculator tab.
                            MainNavTab.HISTORY -> RateHistoryScreen(
                                historyList = rateHistory,
                                onClearHistory = { viewModel.clearRateHistory() },
                                onNavigateBack = { selectedNavTab.value = MainNavTab.CALCULATOR },
                                isDark = isDark
                            )
                            MainNavTab.ABOUT -> AboutScreen()
                        }
                    }
                }
            }
        }

        // --- Diálogos y modales ---

        // Modal de ajustes sobre showSettingsModal; recibo de cotización sobre showQuoteReceiptModal
        if (showSettingsModal.value) {
            SettingsModal(viewModel, onDismiss = { showSettingsModal.value = false })
        }

        if (showQuoteReceiptModal.value) {
            QuoteReceiptModal(viewModel, isDark, onDismiss = { showQuoteReceiptModal.value = false })
        }

        // Gets the current alerts and rates as plain values, so it recomposes whenever either flow
        // emits; saving and test notifications go through the view model.
        if (showPriceAlertsDialog.value) {
            PriceAlertsModal(
                alerts = priceAlerts,
                rates = ratesState,
                onDismiss = { showPriceAlertsDialog.value = false },
                onSaveAlert = { viewModel.savePriceAlert(it) },
                onTestNotification = { viewModel.sendTestPriceAlertNotification() }
            )
        }

        // Both outside dismissal and the close button clear the same flag, and the chart draws the
        // same rateHistory list as the history tab.
        if (showChartDialog.value) {
            AlertDialog(
                onDismissRequest = { showChartDialog.value = false },
                modifier = Modifier.testTag("chart_dialog"),
                title = { Text("Gráficos de Fluctuaciones") },
                text = { RateHistoryChartSection(historyList = rateHistory, isDark = isDark) },
                confirmButton = {
                    TextButton(onClick = { showChartDialog.value = false }) { Text("Cerrar") }
                }
            )
        }

        // Shown only while the pair is non-null; both the dismiss request and the button set it
        // back to null, which hides the dialog.
        futureFeatureDialogData.value?.let { (title, description) ->
            AlertDialog(
                onDismissRequest = { futureFeatureDialogData.value = null },
                modifier = Modifier.testTag("future_feature_dialog"),
                title = { Text(title) },
                text = { Text(description) },
                confirmButton = {
                    TextButton(onClick = { futureFeatureDialogData.value = null }) { Text("Entendido") }
                }
            )
        }

        // Preference changes go straight to the view model through a method reference, and the
        // dialog shows whatever notificationPreferences currently holds.
        if (showNotificationsDialog.value) {
            NotificationsDialog(
                preferences = notificationPreferences,
                onUpdate = viewModel::updateNotificationPreferences,
                onDismiss = { showNotificationsDialog.value = false }
            )
        }

        // The dialog keeps no step of its own: it reports step changes back into tourStepIndex,
        // and onFinish hides it and records completion, so the start-up effect reopens it only
        // while isTutorialCompleted reads false.
        if (showTutorialModal.value) {
            TutorialDialog(
                stepIndex = tourStepIndex.value,
                onStepChange = { tourStepIndex.value = it },
                onFinish = {
                    showTutorialModal.value = false
                    viewModel.setTutorialCompleted()
                }
            )
        }
    }
}

