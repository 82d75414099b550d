/*
 * Holds the state for a currency converter and its side tools. Room-backed preferences, rates,
 * history and payment methods are exposed as StateFlows that keep their upstream running for 5000
 * ms after the last collector leaves. Writes go through DAO or repository calls launched in
 * viewModelScope, and the read flows then pick up the change. Converter inputs (amount,
 * currencies, custom rate, rate mode) live in MutableStateFlows, and the ones that must survive a
 * restart are mirrored to SharedPreferences. Construction loads alerts and merchants, resets daily
 * scan tokens, does one rate fetch to seed the last-observed baselines, then starts a 60-second
 * refresh loop that compares new rates against those baselines to send change notifications. Each
 * AI scan spends one token before calling the local scanner, and every scan and chat request
 * carries a text summary of the current rates.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.PaymentMethodEntity
import com.example.data.local.RateHistoryEntity
import com.example.data.local.TasaYaDatabase
import com.example.data.local.UserPreferenceEntity
import com.example.data.model.ComparisonQuote
import com.example.data.model.ConversionResult
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import com.example.data.model.RateMode
import com.example.data.model.ThemeMode
import com.example.data.remote.gemini.FinancialChatMessage
import com.example.data.remote.gemini.InvoiceScanResult
import com.example.data.remote.gemini.PaymentMessageScanResult
import com.example.data.repository.AiTokenManager
import com.example.data.repository.ExchangeRateRepository
import com.example.data.repository.LocalScannerRepository
import com.example.data.repository.PaymentMethodRepository
import com.example.util.NotificationHelper
import com.example.util.NotificationPreferences
import com.example.util.NotificationPreferencesHelper
import com.example.util.NumberFormatUtil
import com.example.util.PriceAlertConfig
import com.example.util.PriceAlertManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so getApplication() supplies the Application context that the helper
 * objects, notifications and widget updates need. Every coroutine here runs in viewModelScope and
 * is cancelled when the model is cleared.
 */
class TasaYaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Plain SharedPreferences file for converter settings: rate mode, the remember flag, and the
     * custom rate with its currency. Every other preference goes through the database's
     * userPreferenceDao instead.
     */
    private val prefs = application.getSharedPreferences("tasaya_prefs", Context.MODE_PRIVATE)
    /**
     * All repositories below are built from DAOs of this one database instance. Their flows
     * therefore observe the same tables that the write methods change.
     */
    private val db = TasaYaDatabase.getDatabase(application)
    private val repository = ExchangeRateRepository(db.exchangeRateDao(), db.rateHistoryDao())
    private val paymentMethodRepository = PaymentMethodRepository(db.paymentMethodDao())
    private val aiTokenManager = AiTokenManager(db.userPreferenceDao())
    private val localScannerRepository = LocalScannerRepository()

    // --- AI Token Counter & Scanners Flow ---
    val aiTokens: StateFlow<Int> = aiTokenManager.remainingTokensFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 5) // Empieza con 5

    /**
     * As with aiTokens above, the stateIn initial value is what collectors see until the manager's
     * flow emits for the first time. Here that initial value is false.
     */
    val isVipSubscriber: StateFlow<Boolean> = aiTokenManager.isVipFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Starts as an empty string until the manager's flow emits a value.
     */
    val customApiKey: StateFlow<String> = aiTokenManager.customApiKeyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * Holds 0L until the manager's flow emits a value.
     */
    val lastRewardedAdTime: StateFlow<Long> = aiTokenManager.lastRewardedAdTimeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    /**
     * Moves Idle → Loading → Success or Error. An attempt without quota goes straight to Error and
     * never shows Loading. resetInvoiceScan puts it back to Idle.
     */
    private val _invoiceScanState = MutableStateFlow<AiScanUiState<InvoiceScanResult>>(AiScanUiState.Idle)
    val invoiceScanState: StateFlow<AiScanUiState<InvoiceScanResult>> = _invoiceScanState.asStateFlow()

    /**
     * Shared by scanPaymentMessage and scanPaymentReceipt, so a text scan and an image scan
     * overwrite each other's result.
     */
    private val _paymentScanState = MutableStateFlow<AiScanUiState<PaymentMessageScanResult>>(AiScanUiState.Idle)
    val paymentScanState: StateFlow<AiScanUiState<PaymentMessageScanResult>> = _paymentScanState.asStateFlow()

    // --- Chat Interactivo con Asistente Virtual ---
    private val _financialChatMessages = MutableStateFlow<List<FinancialChatMessage>>(emptyList())
    /**
     * Only ever replaced with a new list that has one more entry. Because the list differs, the
     * StateFlow emits on every change.
     */
    val financialChatMessages: StateFlow<List<FinancialChatMessage>> = _financialChatMessages.asStateFlow()

    /**
     * True from the moment a prompt is sent until the assistant call returns, whether it succeeds
     * or fails.
     */
    private val _isChatLoading = MutableStateFlow(false)
    val isChatLoading: StateFlow<Boolean> = _isChatLoading.asStateFlow()

    /**
     * Starts from the repository's fallback list until the DB-backed flow emits. Many methods read
     * .value synchronously. While no one collects this flow, .value keeps the last list it saw and
     * does not update.
     */
    val ratesState: StateFlow<List<ExchangeRate>> = repository.ratesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ExchangeRateRepository.initialFallbackRates)

    /**
     * The history flow may be null, so an empty single-value flow stands in and the history stays
     * an empty list.
     */
    val rateHistory: StateFlow<List<RateHistoryEntity>> = (repository.rateHistoryFlow ?: kotlinx.coroutines.flow.flowOf(emptyList<RateHistoryEntity>()))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val paymentMethods: StateFlow<List<PaymentMethodEntity>> = paymentMethodRepository.getAllPaymentMethods()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * True only when the stored string is exactly "true". A missing key (null) or any other text
     * maps to false.
     */
    val isAdsRemoved: StateFlow<Boolean> = db.userPreferenceDao().getPreference("ads_removed_status")
        .map { value -> value == "true" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Baseline for BCV USD change notifications. A value of 0.0 means nothing has been observed
     * yet, and the loop skips the USD comparison while it is 0.0.
     */
    private var lastObservedUsd = 0.0
    /**
     * Updated alongside the USD baseline, both by the initial fetch and by the refresh loop.
     */
    private var lastObservedEur = 0.0
    /**
     * Set by the initial fetch and by refreshUsdtRate.
     */
    private var lastObservedUsdt = 0.0
    /**
     * Edge detector: the tomorrow-rate notification fires only when availability goes from false
     * to true between two loop passes.
     */
    private var hadTomorrowAvailable = false

    /**
     * Writes the "true" flag, and isAdsRemoved picks it up through the DAO flow. onSuccess runs
     * inside the IO-dispatched coroutine, so callers that touch UI must switch threads themselves.
     */
    fun purchaseRemoveAds(onSuccess: (() -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            db.userPreferenceDao().setPreference(UserPreferenceEntity("ads_removed_status", "true"))
            _userMessage.value = "✨ ¡Modo Sin Anuncios (PRO) activado con éxito! Gracias por tu apoyo."
            onSuccess?.invoke()
        }
    }

    /**
     * The Boolean passed to onResult is isAdsRemoved.value, the cached state-flow value at that
     * moment. The callback runs on the IO dispatcher.
     */
    fun restorePurchases(onResult: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            db.userPreferenceDao().getPreference("ads_removed_status")
            _userMessage.value = "Compras y suscripciones verificadas."
            onResult?.invoke(isAdsRemoved.value)
        }
    }

    // Test-only toggle
    fun toggleAdsRemovedForTesting(enabled: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Boolean.toString() yields "true" or "false", which matches the == "true" check in
            // isAdsRemoved.
            db.userPreferenceDao().setPreference(UserPreferenceEntity("ads_removed_status", enabled.toString()))
            _userMessage.value = if (enabled) "Modo Sin Anuncios activado" else "Anuncios restaurados"
        }
    }

    /**
     * Nullable so the UI can tell "not loaded yet" (null) apart from false. After the first
     * emission it is never null again, because the map always returns a Boolean.
     */
    val isTutorialCompleted: StateFlow<Boolean?> = db.userPreferenceDao().getPreference("tutorial_completed")
        .map { value -> value == "true" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun setTutorialCompleted(completed: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            // Stored as "true" or "false", the same form isTutorialCompleted compares against.
            db.userPreferenceDao().setPreference(UserPreferenceEntity("tutorial_completed", completed.toString()))
        }
    }

    val themeMode: StateFlow<ThemeMode> = db.userPreferenceDao().getPreference("theme_mode")
        .map { name ->
            if (name != null) {
                try {
                    // valueOf throws IllegalArgumentException for a name that is not an enum
                    // constant. The catch maps that case to SYSTEM, so a stale or corrupted value
                    // cannot break the theme.
                    ThemeMode.valueOf(name)
                } catch (e: Exception) {
                    ThemeMode.SYSTEM
                }
            } else {
                ThemeMode.SYSTEM
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ThemeMode.SYSTEM)

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch(Dispatchers.IO) {
            // Stored as the enum name so that valueOf in themeMode can read it back.
            db.userPreferenceDao().setPreference(UserPreferenceEntity("theme_mode", mode.name))
            _userMessage.value = "Preferencia de tema: ${mode.title}"
        }
    }

    /**
     * In SYSTEM mode the stored value does not say which theme is showing, so the caller passes
     * isCurrentlyDark. For example, SYSTEM with true goes to LIGHT, while SYSTEM with false or
     * null goes to DARK. The current mode comes from the cached themeMode.value.
     */
    fun toggleTheme(isCurrentlyDark: Boolean? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            val currentMode = themeMode.value
            val nextMode = when (currentMode) {
                ThemeMode.LIGHT -> ThemeMode.DARK
                ThemeMode.DARK -> ThemeMode.LIGHT
                ThemeMode.SYSTEM -> {
                    if (isCurrentlyDark == true) ThemeMode.LIGHT else ThemeMode.DARK
                }
            }
            db.userPreferenceDao().setPreference(UserPreferenceEntity("theme_mode", nextMode.name))
            _userMessage.value = "Tema cambiado a: ${nextMode.title}"
        }
    }

    /**
     * Fire-and-forget. The paymentMethods flow reflects the insert once the DAO emits. update and
     * delete below follow the same pattern.
     */
    fun addPaymentMethod(pm: PaymentMethodEntity) {
        viewModelScope.launch {
            paymentMethodRepository.insertPaymentMethod(pm)
        }
    }

    fun updatePaymentMethod(pm: PaymentMethodEntity) {
        viewModelScope.launch {
            paymentMethodRepository.updatePaymentMethod(pm)
        }
    }

    fun deletePaymentMethod(pm: PaymentMethodEntity) {
        viewModelScope.launch {
            paymentMethodRepository.deletePaymentMethod(pm)
        }
    }

    /**
     * Only the manual refreshRates and refreshUsdtRate set this flag. The init fetch and the
     * background loop never set it.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // Rate mode (Today vs Tomorrow)
    private fun loadDefaultRateMode(): RateMode {
        val saved = prefs.getString("preferred_rate_mode", RateMode.TODAY.name)
        return try {
            RateMode.valueOf(saved ?: RateMode.TODAY.name)
        } catch (e: Exception) {
            RateMode.TODAY
        }
    }

    /**
     * Read once at construction. Kotlin runs property initializers in declaration order, and prefs
     * is declared above, so it is ready here.
     */
    private val _selectedRateMode = MutableStateFlow(loadDefaultRateMode())
    val selectedRateMode: StateFlow<RateMode> = _selectedRateMode.asStateFlow()

    /**
     * Persisted flag that controls whether setRateMode writes the chosen mode to prefs.
     */
    private val _rememberDefaultMode = MutableStateFlow(prefs.getBoolean("remember_default_mode", false))
    val rememberDefaultMode: StateFlow<Boolean> = _rememberDefaultMode.asStateFlow()

    // User input amount
    private val _inputAmount = MutableStateFlow("1")
    /**
     * Raw text, starting at "1". It is parsed only when calculateConversion runs.
     */
    val inputAmount: StateFlow<String> = _inputAmount.asStateFlow()

    /**
     * Snapshot taken at construction. Only updateNotificationPreferences refreshes it afterwards.
     */
    private val _notificationPreferences = MutableStateFlow(NotificationPreferencesHelper.getPreferences(application))
    val notificationPreferences: StateFlow<NotificationPreferences> = _notificationPreferences.asStateFlow()

    /**
     * The chosen mode is persisted only while rememberDefaultMode is on. The label passed to
     * getShortDayTitle is the USD entry from the cached rates, which is null if USD is absent.
     */
    fun setRateMode(mode: RateMode) {
        _selectedRateMode.value = mode

        if (_rememberDefaultMode.value) {
            prefs.edit().putString("preferred_rate_mode", mode.name).apply()
        }

        val usdRate = ratesState.value.firstOrNull { it.currency == CurrencyType.USD }
        val modeLabel = mode.getShortDayTitle(usdRate)
        _userMessage.value = "Calculando con cotización ($modeLabel)"
    }

    /**
     * Turning the flag on saves the current mode at once, so the stored default matches what is
     * showing. Turning it off leaves preferred_rate_mode in place, and loadDefaultRateMode reads
     * that key without checking this flag.
     */
    fun toggleRememberDefault(remember: Boolean) {
        _rememberDefaultMode.value = remember
        prefs.edit().putBoolean("remember_default_mode", remember).apply()

        val usdRate = ratesState.value.firstOrNull { it.currency == CurrencyType.USD }
        val modeLabel = _selectedRateMode.value.getShortDayTitle(usdRate)

        if (remember) {
            prefs.edit().putString("preferred_rate_mode", _selectedRateMode.value.name).apply()
            _userMessage.value = "Preferencia guardada: Cotización ($modeLabel) por defecto"
        } else {
            _userMessage.value = "Preferencia por defecto desactivada"
        }
    }

    /**
     * A null argument leaves that setting untouched. Each false value also cancels notifications
     * on its channel key, and master passes a null channel. At the end all settings are read back
     * from the helper, so the flow reflects what was actually stored.
     */
    fun updateNotificationPreferences(master: Boolean? = null, bcv: Boolean? = null, tomorrow: Boolean? = null, usdt: Boolean? = null, paralelo: Boolean? = null, priceAlerts: Boolean? = null) {
        val app = getApplication<Application>()
        master?.let {
            NotificationPreferencesHelper.setMasterEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, null)
        }
        bcv?.let {
            NotificationPreferencesHelper.setBcvRateEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, "bcv")
        }
        tomorrow?.let {
            NotificationPreferencesHelper.setTomorrowRateEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, "tomorrow")
        }
        usdt?.let {
            NotificationPreferencesHelper.setUsdtRateEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, "usdt")
        }
        paralelo?.let {
            NotificationPreferencesHelper.setParaleloRateEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, "paralelo")
        }
        priceAlerts?.let {
            NotificationPreferencesHelper.setPriceAlertsEnabled(app, it)
            if (!it) NotificationHelper.cancelChannelNotifications(app, "alerts")
        }
        _notificationPreferences.value = NotificationPreferencesHelper.getPreferences(app)
    }

    // Currencies selection
    private val _sourceCurrency = MutableStateFlow(CurrencyType.USD)
    /**
     * The pair defaults to USD → VES. setSourceCurrency and setTargetCurrency keep the two from
     * ever being equal.
     */
    val sourceCurrency: StateFlow<CurrencyType> = _sourceCurrency.asStateFlow()

    private val _targetCurrency = MutableStateFlow(CurrencyType.VES)
    val targetCurrency: StateFlow<CurrencyType> = _targetCurrency.asStateFlow()

    // Custom negotiated rate
    private val _isCustomRateEnabled = MutableStateFlow(false)
    /**
     * Not persisted, so it resets to false each time the ViewModel is created.
     */
    val isCustomRateEnabled: StateFlow<Boolean> = _isCustomRateEnabled.asStateFlow()

    /**
     * The Elvis operator covers a null return from getString, so the input always starts as a
     * non-null string.
     */
    private val _customRateInput = MutableStateFlow(prefs.getString("pref_custom_rate", "875.00") ?: "875.00")
    val customRateInput: StateFlow<String> = _customRateInput.asStateFlow()

    // Selected currency for custom negotiated rate
    private val _customRateCurrency = MutableStateFlow(
        when (prefs.getString("pref_custom_currency", "USD")) {
            "USD" -> CurrencyType.USD
            "EUR" -> CurrencyType.EUR
            "USDT" -> CurrencyType.USDT
            else -> CurrencyType.USD
        }
    )
    /**
     * Only the codes USD, EUR and USDT are recognized. Any other stored text, or a missing key,
     * gives USD.
     */
    val customRateCurrency: StateFlow<CurrencyType> = _customRateCurrency.asStateFlow()

    // Transient UI messages
    private val _userMessage = MutableStateFlow<String?>(null)
    /**
     * Declared after methods that use it. That is fine because construction-time use happens only
     * in the init block below, which runs after this initializer. The value holds until
     * clearUserMessage sets it to null.
     */
    val userMessage: StateFlow<String?> = _userMessage.asStateFlow()

    // Price Alerts state flow
    private val _priceAlerts = MutableStateFlow<List<PriceAlertConfig>>(emptyList())
    val priceAlerts: StateFlow<List<PriceAlertConfig>> = _priceAlerts.asStateFlow()

    private val _merchants = MutableStateFlow<List<com.example.data.model.Merchant>>(emptyList())
    val merchants: StateFlow<List<com.example.data.model.Merchant>> = _merchants.asStateFlow()

    /**
     * Everything runs in one coroutine on IO, in this order: load alerts and merchants, reset
     * daily tokens, seed the baselines from one fetch, then start the loop.
     */
    init {
        viewModelScope.launch(Dispatchers.IO) {
            _priceAlerts.value = PriceAlertManager.getAllAlerts(getApplication())

            _merchants.value = com.example.data.repository.MerchantRepository.getAllMerchants(getApplication())

            // A new day restores the daily scans at start, not only at the first scan.
            aiTokenManager.checkAndResetDailyTokensIfNeeded()

            // Initial fetch so that the first refresh isn't delayed 60 seconds
            try {
                // Seeds the baselines so the loop's first pass compares against fresh values. If
                // the fetch throws, the baselines stay 0.0, and the first loop pass only records
                // the USD rate without notifying.
                val initialFetchedRates = repository.refreshRates()
                initialFetchedRates.find { it.currency == CurrencyType.USDT }?.let { usdt ->
                    lastObservedUsdt = usdt.rateToday
                }
                initialFetchedRates.find { it.currency == CurrencyType.USD }?.let { usd ->
                    lastObservedUsd = usd.rateToday
                    // Seeding this flag means a tomorrow rate that already exists at startup does
                    // not trigger a notification.
                    hadTomorrowAvailable = usd.isTomorrowAvailable
                }
                initialFetchedRates.find { it.currency == CurrencyType.EUR }?.let { eur ->
                    lastObservedEur = eur.rateToday
                }
                com.example.widget.WidgetUpdateHelper.updateAllWidgets(getApplication())
            } catch (e: Exception) {
                // If network fails in background, we'll just stay on cached/fallback values
            }

            // Reached whether the initial fetch succeeded or failed, because the catch above
            // swallows the failure.
            startAutoRefreshLoop()
        }
    }

    /**
     * Runs synchronously on the calling thread. The toggle, save and delete methods below each
     * call the repository and then reload the full list.
     */
    fun loadMerchants() {
        _merchants.value = com.example.data.repository.MerchantRepository.getAllMerchants(getApplication())
    }

    fun toggleFavoriteMerchant(merchantId: String) {
        com.example.data.repository.MerchantRepository.toggleFavorite(getApplication(), merchantId)
        loadMerchants()
    }

    fun saveCustomMerchant(merchant: com.example.data.model.Merchant) {
        com.example.data.repository.MerchantRepository.saveCustomMerchant(getApplication(), merchant)
        loadMerchants()
        _userMessage.value = "Comercio '${merchant.name}' guardado con éxito"
    }

    fun deleteCustomMerchant(merchantId: String) {
        com.example.data.repository.MerchantRepository.deleteCustomMerchant(getApplication(), merchantId)
        loadMerchants()
        _userMessage.value = "Comercio eliminado"
    }

    fun loadPriceAlerts() {
        _priceAlerts.value = PriceAlertManager.getAllAlerts(getApplication())
    }

    /**
     * Order: save, reload the list, post the message, then check alerts against the cached
     * ratesState. Checking right away lets a target that is already met fire without waiting for a
     * refresh. Locale.US forces a dot decimal, so 912.5 is shown as "912.50".
     */
    fun savePriceAlert(config: PriceAlertConfig) {
        viewModelScope.launch {
            PriceAlertManager.saveAlertConfig(getApplication(), config)
            loadPriceAlerts()
            
            val statusText = if (config.enabled) {
                "activada para ${config.currency.displayName} (${config.condition.symbol} Bs. ${String.format(java.util.Locale.US, "%.2f", config.targetPrice)})"
            } else {
                "desactivada para ${config.currency.displayName}"
            }
            _userMessage.value = "Alerta $statusText"

            val currentRates = ratesState.value
            PriceAlertManager.checkAndTriggerAlerts(getApplication(), currentRates)
        }
    }

    fun sendTestPriceAlertNotification() {
        NotificationHelper.sendTestPriceAlertNotification(getApplication())
        _userMessage.value = "🔔 Notificación de prueba enviada"
    }

    fun setInputAmount(amount: String) {
        // Keep input valid as numeric value pattern
        val filtered = NumberFormatUtil.filterInputAmount(amount)
        // Stores the filtered text, not the raw input.
        _inputAmount.value = filtered
    }

    /**
     * The text is persisted on every call. The repository is updated only when the text parses to
     * a value above 0, so "0" or unparsable text is saved to prefs but never pushed to the
     * repository.
     */
    fun setCustomRate(rate: String) {
        _customRateInput.value = rate
        prefs.edit().putString("pref_custom_rate", rate).apply()
        val rateNum = NumberFormatUtil.parseAmount(rate)
        if (rateNum > 0) {
            viewModelScope.launch {
                repository.updateCustomRate(rateNum)
            }
        }
    }

    /**
     * Any other currency is ignored silently, with no state change and no message.
     */
    fun setCustomRateCurrency(currency: CurrencyType) {
        // Allow only convertible currencies for custom rate
        if (currency == CurrencyType.USD || currency == CurrencyType.EUR || currency == CurrencyType.USDT) {
            _customRateCurrency.value = currency
            prefs.edit().putString("pref_custom_currency", currency.code).apply()
            _userMessage.value = "Tasa configurada en ${currency.displayName}"
        }
    }

    /**
     * The default for currency is evaluated at call time from the current state. The formatted
     * text replaces the input, so prefs and UI hold the same text. The message is posted only
     * after the repository update returns.
     */
    fun saveCustomRate(rate: Double, currency: CurrencyType = _customRateCurrency.value) {
        val formatted = NumberFormatUtil.formatNumber(rate)
        _customRateInput.value = formatted
        prefs.edit()
            .putString("pref_custom_rate", formatted)
            .putString("pref_custom_currency", currency.code)
            .apply()
        
        viewModelScope.launch {
            repository.updateCustomRate(rate)
            _userMessage.value = "Tasa ${currency.code} guardada en $formatted Bs."
        }
    }

    fun toggleCustomRate() {
        _isCustomRateEnabled.value = !_isCustomRateEnabled.value
    }

    fun setSourceCurrency(type: CurrencyType) {
        // Example: with USD → VES, picking VES as the source sets the target to USD, giving VES →
        // USD instead of VES → VES.
        if (_targetCurrency.value == type) {
            // Swap if they select the same as target
            _targetCurrency.value = _sourceCurrency.value
        }
        _sourceCurrency.value = type
    }

    fun setTargetCurrency(type: CurrencyType) {
        // Mirror of setSourceCurrency: a clash moves the old target into the source slot.
        if (_sourceCurrency.value == type) {
            _sourceCurrency.value = _targetCurrency.value
        }
        _targetCurrency.value = type
    }

    fun swapCurrencies() {
        val oldSource = _sourceCurrency.value
        val oldTarget = _targetCurrency.value
        _sourceCurrency.value = oldTarget
        _targetCurrency.value = oldSource
    }

    /**
     * Whole numbers are shown without decimals, so 50.0 becomes "50". Other values get two
     * decimals with a comma, so 12.5 becomes "12,50".
     */
    fun applyPreset(presetAmount: Double) {
        _inputAmount.value = if (presetAmount % 1.0 == 0.0) {
            presetAmount.toLong().toString()
        } else {
            String.format(java.util.Locale.US, "%.2f", presetAmount).replace('.', ',')
        }
    }

    /**
     * Sets the spinner, waits 500 ms, then fetches. The success message is posted after any fetch
     * that returns, whatever it contains. Alerts and widgets are then updated from the fetched
     * list, not from ratesState.
     */
    fun refreshRates() {
        viewModelScope.launch {
            _isRefreshing.value = true
            // Short delay for user feedback
            delay(500)
            val fetchedRates = repository.refreshRates()
            _isRefreshing.value = false
            _userMessage.value = "Tasas oficiales BCV sincronizadas."

            // Trigger local price alerts and homescreen widgets check
            PriceAlertManager.checkAndTriggerAlerts(getApplication(), fetchedRates)
            com.example.widget.WidgetUpdateHelper.updateAllWidgets(getApplication())
        }
    }

    fun refreshUsdtRate(onCompleted: (() -> Unit)? = null) {
        viewModelScope.launch {
            _isRefreshing.value = true
            // Read from the cached state before the fetch, so the comparison below is old against
            // new.
            val oldRate = ratesState.value.find { it.currency == CurrencyType.USDT }?.rateToday ?: 0.0
            // Short delay for animation feedback
            delay(400)
            val fetchedRates = repository.refreshUsdtOnly()
            _isRefreshing.value = false
            val newRate = fetchedRates.find { it.currency == CurrencyType.USDT }?.rateToday ?: 0.0
            // A result of 0.0 means USDT is missing from the fetch. In that case the baseline and
            // message are skipped, but alerts, widgets and onCompleted still run.
            if (newRate > 0.0) {
                lastObservedUsdt = newRate
                _userMessage.value = "¡Cotización USDT Binance P2P actualizada!"
                // Send USDT Binance P2P change notification
                if (oldRate > 0 && kotlin.math.abs(newRate - oldRate) >= 0.01) {
                    NotificationHelper.sendUsdtNotification(getApplication(), newRate, oldRate)
                }
            }

            // Additionally trigger local price alerts check
            com.example.util.PriceAlertManager.checkAndTriggerAlerts(getApplication(), fetchedRates)
            com.example.widget.WidgetUpdateHelper.updateAllWidgets(getApplication())

            onCompleted?.invoke()
        }
    }

    fun clearUserMessage() {
        _userMessage.value = null
    }

    /**
     * Clears the table directly through the DAO. rateHistory then emits an empty list.
     */
    fun clearRateHistory() {
        viewModelScope.launch {
            db.rateHistoryDao().clearHistory()
            _userMessage.value = "Historial de tasas eliminado"
        }
    }

    /**
     * Converts through VES: target = amount × fromRate ÷ toRate. Example: 10 USD → EUR with USD 40
     * and EUR 44 gives 10 × 40 = 400 VES, and 400 ÷ 44 ≈ 9.09 EUR, with appliedRate 40/44 ≈ 0.909.
     * customCurrency is only passed through to the result.
     */
    fun calculateConversion(
        rates: List<ExchangeRate>,
        amountText: String,
        from: CurrencyType,
        to: CurrencyType,
        mode: RateMode = _selectedRateMode.value,
        customCurrency: CurrencyType = _customRateCurrency.value
    ): ConversionResult {
        val amount = NumberFormatUtil.parseAmount(amountText)
        // The custom-rate input falls back to 875.0 when it parses to 0 or less.
        val customRate = NumberFormatUtil.parseAmount(_customRateInput.value).takeIf { it > 0 } ?: 875.0

        // VES is the base, so it is always 1.0. CUSTOM prefers an entry in the list and then the
        // parsed input. Other currencies use the mode-aware rate, or the hard-coded values below
        // when the currency is absent from the list.
        fun getRate(curr: CurrencyType): Double {
            if (curr == CurrencyType.VES) return 1.0
            if (curr == CurrencyType.CUSTOM) {
                return rates.find { it.currency == CurrencyType.CUSTOM }?.rateToday ?: customRate
            }
            
            val rateObj = rates.find { it.currency == curr }
            if (rateObj != null) return rateObj.getEffectiveRate(mode)
            
            // Fallbacks if rate is missing
            return when (curr) {
                CurrencyType.USD -> 771.07
                CurrencyType.EUR -> 889.45
                CurrencyType.USDT -> 872.5
                CurrencyType.CUSTOM -> customRate
                else -> 1.0
            }
        }

        val fromRateInVes = getRate(from)
        val toRateInVes = getRate(to)

        // When the amount is 0 or less, or both currencies are the same, the amount is returned
        // unchanged with appliedRate 1.0, skipping the VES round trip.
        val isIdentity = amount <= 0 || from == to
        val resultInTarget = if (isIdentity) {
            amount
        } else {
            val valInVes = amount * fromRateInVes
            valInVes / toRateInVes
        }

        return ConversionResult(
            sourceAmount = amount,
            sourceCurrency = from,
            targetAmount = resultInTarget,
            targetCurrency = to,
            appliedRate = if (isIdentity) 1.0 else fromRateInVes / toRateInVes,
            customCurrency = customCurrency,
            sourceRateInVes = fromRateInVes,
            targetRateInVes = toRateInVes
        )
    }

    /**
     * Prices a fixed 100 USD both ways. BCV follows the mode, while USDT always uses rateToday.
     * Example: BCV 40 and USDT 44 give 4000 vs 4400 VES, a difference of 400, which is 10%. The
     * bcvVal > 0 guard returns 0% instead of dividing by zero.
     */
    fun calculateComparisonQuote(
        rates: List<ExchangeRate>,
        mode: RateMode = _selectedRateMode.value
    ): ComparisonQuote {
        val bcvUsd = rates.find { it.currency == CurrencyType.USD }
        val usdt = rates.find { it.currency == CurrencyType.USDT }
        val bcv = bcvUsd?.getEffectiveRate(mode) ?: 771.07
        val usdtRate = usdt?.rateToday ?: 872.5
        
        val baseAmount = 100.0
        val bcvVal = baseAmount * bcv
        val usdtVal = baseAmount * usdtRate
        val diff = usdtVal - bcvVal
        val pct = if (bcvVal > 0) (diff / bcvVal) * 100.0 else 0.0
        
        return ComparisonQuote(
            usdAmount = baseAmount,
            bcvVes = bcvVal,
            usdtVes = usdtVal,
            differenceVes = diff,
            percentageDiff = pct
        )
    }

    // Helper: Extrae las tasas de cambio actuales como contexto para el asistente
    private fun getCurrentRatesContext(): String {
        // Builds the plain-text rates block sent with every scan and chat request, with one "- "
        // line per fact. The tomorrow line appears only when rateTomorrow is non-null, and the
        // custom line only when its rate is above 0.
        val rates = ratesState.value
        val bcvUsd = rates.find { it.currency == CurrencyType.USD }
        val bcvEur = rates.find { it.currency == CurrencyType.EUR }
        val usdt = rates.find { it.currency == CurrencyType.USDT }
        val customRate = rates.find { it.currency == CurrencyType.CUSTOM }
        
        return buildString {
            appendLine("- Tasa Oficial BCV USD: Bs. ${bcvUsd?.rateToday ?: 771.07} / USD")
            if (bcvUsd?.rateTomorrow != null) {
                appendLine("- Tasa Próxima / Mañana BCV USD: Bs. ${bcvUsd.rateTomorrow} / USD (Fecha valor: ${bcvUsd.valueDateTomorrow})")
            }
            appendLine("- Tasa Oficial BCV EUR: Bs. ${bcvEur?.rateToday ?: 894.22} / EUR")
            appendLine("- Tasa USDT / Cripto: Bs. ${usdt?.rateToday ?: 872.5} / USDT")
            if (customRate != null && customRate.rateToday > 0) {
                appendLine("- Tasa Pactada / Personalizada: Bs. ${customRate.rateToday}")
            }
            appendLine("- IVA General en Venezuela: 16%")
            appendLine("- IGTF para pagos en divisas / moneda extranjera: 3%")
        }
    }

    /**
     * The token is consumed before the scan starts, so a scan that then fails has still spent it,
     * since nothing here gives it back. Callbacks run in viewModelScope on the main dispatcher.
     */
    fun scanInvoice(bitmap: Bitmap, onOutOfScans: (() -> Unit)? = null) {
        viewModelScope.launch {
            val hasQuota = aiTokenManager.consumeTokens(1)
            if (!hasQuota) {
                _invoiceScanState.value = AiScanUiState.Error("Sin escaneos disponibles. Mira un video corto para obtener +5 escaneos gratis al instante.")
                onOutOfScans?.invoke()
                return@launch
            }

            _invoiceScanState.value = AiScanUiState.Loading
            val ratesContext = getCurrentRatesContext()
            // Returns a Kotlin Result, which is folded into Success or Error. A failure with no
            // message gets the default text.
            val result = localScannerRepository.scanInvoiceOrReceipt(bitmap, ratesContext)
            result.onSuccess { data ->
                _invoiceScanState.value = AiScanUiState.Success(data)
            }.onFailure { error ->
                _invoiceScanState.value = AiScanUiState.Error(error.message ?: "Error al procesar factura")
            }
        }
    }

    /**
     * Same quota, Loading and Result flow as scanInvoice, but it writes paymentScanState.
     */
    fun scanPaymentMessage(rawText: String, onOutOfScans: (() -> Unit)? = null) {
        viewModelScope.launch {
            val hasQuota = aiTokenManager.consumeTokens(1)
            if (!hasQuota) {
                _paymentScanState.value = AiScanUiState.Error("Sin escaneos disponibles. Mira un video corto para obtener +5 escaneos gratis al instante.")
                onOutOfScans?.invoke()
                return@launch
            }

            _paymentScanState.value = AiScanUiState.Loading
            val ratesContext = getCurrentRatesContext()
            val result = localScannerRepository.scanPaymentMessage(rawText, ratesContext)
            result.onSuccess { data ->
                _paymentScanState.value = AiScanUiState.Success(data)
            }.onFailure { error ->
                _paymentScanState.value = AiScanUiState.Error(error.message ?: "Error al analizar comprobante")
            }
        }
    }

    /**
     * Image variant of scanPaymentMessage. It shares paymentScanState, so its result replaces any
     * text-scan result.
     */
    fun scanPaymentReceipt(bitmap: Bitmap, onOutOfScans: (() -> Unit)? = null) {
        viewModelScope.launch {
            val hasQuota = aiTokenManager.consumeTokens(1)
            if (!hasQuota) {
                _paymentScanState.value = AiScanUiState.Error("Sin escaneos disponibles. Mira un video corto para obtener +5 escaneos gratis al instante.")
                onOutOfScans?.invoke()
                return@launch
            }

            _paymentScanState.value = AiScanUiState.Loading
            val ratesContext = getCurrentRatesContext()
            val result = localScannerRepository.scanPaymentReceiptImage(bitmap, ratesContext)
            result.onSuccess { data ->
                _paymentScanState.value = AiScanUiState.Success(data)
            }.onFailure { error ->
                _paymentScanState.value = AiScanUiState.Error(error.message ?: "Error al procesar captura de pago")
            }
        }
    }

    /**
     * The user message is appended synchronously before the launch, so it shows at once.
     * currentList, which already includes that message, is sent as the history.
     */
    fun sendFinancialChatMessage(prompt: String, imageBitmap: Bitmap? = null) {
        val userMsg = FinancialChatMessage(
            text = prompt,
            isUserMessage = true,
            imageBitmap = imageBitmap
        )
        val currentList = _financialChatMessages.value.toMutableList()
        currentList.add(userMsg)
        _financialChatMessages.value = currentList
        _isChatLoading.value = true

        viewModelScope.launch {
            val ratesContext = getCurrentRatesContext()
            val result = localScannerRepository.askFinancialAssistant(prompt, currentList, ratesContext)
            // Cleared before the result is handled, whether the call succeeded or failed.
            _isChatLoading.value = false

            result.onSuccess { reply ->
                // Automatically save if AI extracted a payment method locally; the message says
                // saved only when the insert went through.
                val isSaved = reply.paymentMethodToSave?.let { pm ->
                    try {
                        paymentMethodRepository.insertPaymentMethod(pm)
                        true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        false
                    }
                } ?: false

                val aiMsg = FinancialChatMessage(
                    text = reply.content,
                    isUserMessage = false,
                    quickActionAmount = reply.quickActionAmount,
                    quickActionCurrency = reply.quickActionCurrency,
                    detectedPaymentMethod = reply.paymentMethodToSave,
                    isPaymentSaved = isSaved
                )
                // Appends to the latest value rather than to currentList, so messages added while
                // the call was pending are kept.
                _financialChatMessages.value = _financialChatMessages.value + aiMsg
            }.onFailure { error ->
                val errorMsg = FinancialChatMessage(
                    text = "⚠️ No pude responder: ${error.message ?: "Error al procesar consulta"}",
                    isUserMessage = false
                )
                _financialChatMessages.value = _financialChatMessages.value + errorMsg
            }
        }
    }

    /**
     * Returns the invoice scan to Idle so the UI can start a new scan.
     */
    fun resetInvoiceScan() {
        _invoiceScanState.value = AiScanUiState.Idle
    }

    /**
     * Returns the shared payment scan state to Idle.
     */
    fun resetPaymentScan() {
        _paymentScanState.value = AiScanUiState.Idle
    }

    /**
     * Adds 5 tokens by default. aiTokens reflects the change once the manager's flow emits.
     */
    fun addBonusTokens(amount: Int = 5) {
        viewModelScope.launch(Dispatchers.IO) {
            aiTokenManager.addBonusTokens(amount)
        }
    }

    /**
     * Asks the manager for a 5-token reward and passes back whether it was granted. onResult runs
     * on the IO dispatcher.
     */
    fun claimRewardedBonus(onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val success = aiTokenManager.claimRewardedAdBonus(5)
            onResult(success)
        }
    }

    fun toggleVipStatus(isVip: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            aiTokenManager.setVipStatus(isVip)
        }
    }

    fun saveCustomApiKey(key: String) {
        viewModelScope.launch(Dispatchers.IO) {
            aiTokenManager.setCustomApiKey(key)
        }
    }

    /**
     * The delay comes first, so the loop does not repeat the init fetch at once. The delay sits
     * outside the try, so cancelling viewModelScope ends the loop there. Any other failure in a
     * pass is swallowed, and the next pass follows 60 s later.
     */
    private fun startAutoRefreshLoop() {
        // Continuous automated loop to fetch rates and check alerts every 60 seconds in the background
        viewModelScope.launch {
            while (true) {
                delay(60_000) // 60 seconds
                try {
                    val fetchedRates = repository.refreshRates()
                    // An empty fetch skips notifications and baseline updates for this pass.
                    if (fetchedRates.isEmpty()) continue

                    val newUsdRate = fetchedRates.find { it.currency == CurrencyType.USD }?.rateToday ?: 0.0
                    val newEurRate = fetchedRates.find { it.currency == CurrencyType.EUR }?.rateToday ?: 0.0
                    val newUsdtRate = fetchedRates.find { it.currency == CurrencyType.USDT }?.rateToday ?: 0.0
                    // A missing USD entry counts as not available, because null == true is false.
                    val newTomorrowAvailable = fetchedRates.find { it.currency == CurrencyType.USD }?.isTomorrowAvailable == true
                    val newTomorrowRate = fetchedRates.find { it.currency == CurrencyType.USD }?.rateTomorrow ?: 0.0

                    // Check for BCV USD price change
                    if (lastObservedUsd > 0.0 && newUsdRate > 0.0) {
                        if (kotlin.math.abs(newUsdRate - lastObservedUsd) >= 0.01) {
                            NotificationHelper.sendBcvNotification(
                                getApplication(),
                                newUsdRate,
                                newEurRate,
                                lastObservedUsd
                            )
                        }
                    }

                    // Check for new "Tomorrow Rate" availability
                    if (newTomorrowAvailable && !hadTomorrowAvailable && newTomorrowRate > 0.0) {
                        NotificationHelper.sendTomorrowRateNotification(
                            getApplication(),
                            newTomorrowRate,
                            fetchedRates.find { it.currency == CurrencyType.EUR }?.rateTomorrow,
                            fetchedRates.find { it.currency == CurrencyType.USD }?.valueDateTomorrow
                        )
                    }

                    // Update current observed values
                    if (newUsdRate > 0.0) lastObservedUsd = newUsdRate
                    // Baselines move only when the new value is positive, so a missing rate does
                    // not reset them to 0.0.
                    if (newEurRate > 0.0) lastObservedEur = newEurRate
                    // Always overwritten, so availability that goes away and then returns triggers
                    // the tomorrow notification again.
                    hadTomorrowAvailable = newTomorrowAvailable

                    // Trigger local price alerts and widget updates in the background
                    PriceAlertManager.checkAndTriggerAlerts(getApplication(), fetchedRates)
                    // Widgets are refreshed on every non-empty pass, whether or not any rate
                    // changed.
                    com.example.widget.WidgetUpdateHelper.updateAllWidgets(getApplication())
                } catch (e: Exception) {
                    // Gracefully catch exceptions to keep background loop running
                }
            }
        }
    }
}
