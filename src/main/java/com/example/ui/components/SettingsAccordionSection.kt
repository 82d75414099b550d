/*
 * Five plain keys, one per settings section, with no fields.
 */
package com.example.ui.components

enum class SettingsAccordionSection {
    PREMIUM_NO_ADS,
    NOTIFICATIONS,
    RATE_MODE,
    APPEARANCE,
    DEFAULT_CURRENCY
}
