package com.example.data.model

/**
 * Resultado de una conversión calculado.
 */
data class ConversionResult(
    val sourceAmount: Double,
    val sourceCurrency: CurrencyType,
    val targetAmount: Double,
    val targetCurrency: CurrencyType,
    val appliedRate: Double,
    val customCurrency: CurrencyType = CurrencyType.USD,
    val sourceRateInVes: Double = 1.0,
    val targetRateInVes: Double = 1.0
) {
    /**
     * Código real de moneda origen (considerando monedas personalizadas).
     */
    val effectiveSourceCode: String
        get() = if (sourceCurrency == CurrencyType.CUSTOM) customCurrency.code else sourceCurrency.code

    /**
     * Código real de moneda destino (considerando monedas personalizadas).
     */
    val effectiveTargetCode: String
        get() = if (targetCurrency == CurrencyType.CUSTOM) customCurrency.code else targetCurrency.code

    /**
     * Símbolo real de moneda origen (considerando monedas personalizadas).
     */
    val effectiveSourceSymbol: String
        get() = if (sourceCurrency == CurrencyType.CUSTOM) customCurrency.symbol else sourceCurrency.symbol

    /**
     * Símbolo real de moneda destino (considerando monedas personalizadas).
     */
    val effectiveTargetSymbol: String
        get() = if (targetCurrency == CurrencyType.CUSTOM) customCurrency.symbol else targetCurrency.symbol

    /**
     * Bandera real de moneda origen (considerando monedas personalizadas).
     */
    val effectiveSourceFlag: String
        get() = if (sourceCurrency == CurrencyType.CUSTOM) customCurrency.flag else sourceCurrency.flag

    /**
     * Bandera real de moneda destino (considerando monedas personalizadas).
     */
    val effectiveTargetFlag: String
        get() = if (targetCurrency == CurrencyType.CUSTOM) customCurrency.flag else targetCurrency.flag

    /**
     * Texto formateado del monto original con su símbolo.
     */
    val formattedSource: String
        get() = "$effectiveSourceSymbol ${com.example.util.NumberFormatUtil.formatNumber(sourceAmount)}"

    /**
     * Texto formateado del monto convertido con su símbolo.
     */
    val formattedTarget: String
        get() = "$effectiveTargetSymbol ${com.example.util.NumberFormatUtil.formatNumber(targetAmount)}"

    /**
     * Texto descriptivo con la tasa cambiaria aplicada.
     */
    val formattedReferenceRate: String
        get() {
            // Both the enum and the effective code are checked, so a CUSTOM side whose
            // customCurrency is VES also counts as bolívares.
            val isSourceVes = sourceCurrency == CurrencyType.VES || effectiveSourceCode == "VES"
            val isTargetVes = targetCurrency == CurrencyType.VES || effectiveTargetCode == "VES"

            // The rate is always shown as 1 non-VES unit in Bs. The fallbacks run only when a
            // caller passes a rate of zero or less, because the VES rates default to 1.0. Going
            // from VES to another currency, 1/appliedRate is used, e.g. appliedRate 0.025 shows 40
            // Bs. With no usable rate the text shows 1. When both sides are VES, the fixed final
            // text is returned.
            return if (isSourceVes && !isTargetVes) {
                // VES -> OTRA MONEDA. Tasa de 1 OTRA = Y VES.
                val rateToShow = if (targetRateInVes > 0) targetRateInVes else if (appliedRate > 0) 1.0 / appliedRate else 1.0
                "1 $effectiveTargetCode = ${com.example.util.NumberFormatUtil.formatNumber(rateToShow)} Bs."
            } else if (!isSourceVes && isTargetVes) {
                // OTRA MONEDA -> VES. Tasa de 1 OTRA = X VES.
                val rateToShow = if (sourceRateInVes > 0) sourceRateInVes else appliedRate
                "1 $effectiveSourceCode = ${com.example.util.NumberFormatUtil.formatNumber(rateToShow)} Bs."
            } else if (!isSourceVes && !isTargetVes) {
                // MONEDA A MONEDA. Tasa de 1 A = X B.
                "1 $effectiveSourceCode = ${com.example.util.NumberFormatUtil.formatNumber(appliedRate)} $effectiveTargetCode"
            } else {
                "1 VES = 1,00 Bs."
            }
        }

    /**
     * Texto compartido para copiar al portapapeles.
     */
    fun toClipboardText(): String {
        // formattedSource already carries the symbol, so each line reads like "$ 100 USD". The
        // rate line has the same fallbacks as formattedReferenceRate.
        return "Calculado con TasaYa Venezuela 🇻🇪\n" +
               "Monto Origen: $formattedSource $effectiveSourceCode\n" +
               "Equivalente: $formattedTarget $effectiveTargetCode\n" +
               "Tasa Aplicada: $formattedReferenceRate"
    }
}
