/*
 * Theme choices with Spanish titles and icon labels.
 */
package com.example.data.model

enum class ThemeMode(val title: String, val iconLabel: String) {
    SYSTEM("Seguir el sistema", "Sistema ⚙️"),
    LIGHT("Modo Claro", "Claro ☀️"),
    DARK("Modo Oscuro", "Oscuro 🌙");

    companion object {
        /**
         * Matches the enum name ignoring case, so "dark" gives DARK; null or unknown text gives
         * SYSTEM.
         */
        fun fromString(value: String?): ThemeMode {
            return entries.find { it.name.equals(value, ignoreCase = true) } ?: SYSTEM
        }
    }
}
