/*
 * Shows the stored exchange-rate history as one scrolling screen: a chart section, a row of
 * currency filter chips, a list of history cards, and a confirmation dialog for wiping the
 * history. Only two pieces of local state drive it: the chosen filter code and whether the dialog
 * is open. The filter code both narrows the list shown below the chips and picks which currency
 * the chart starts on. Each entry in the list is drawn by RateHistoryCard, which maps the entry's
 * currency code to an icon, a label and colors and formats the rate. The data and the clearing
 * action come from the caller; this screen only asks for a clear after the user confirms.
 */
package com.example.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.RateHistoryEntity
import com.example.ui.components.RateHistoryChartSection
import com.example.ui.theme.SlateSubtitleLight
import com.example.ui.theme.SlateTitleLight
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextWhite
import com.example.ui.theme.liquidGlass
import com.example.ui.theme.LiquidAmbientBackground
import com.example.util.AppDateFormatter
import java.text.DecimalFormat

/**
 * Stateless toward the data: historyList is shown as given, in the order received, and the only
 * write path is onClearHistory. isDark defaults to the system setting but can be forced by the
 * caller, and every color choice below branches on it rather than on the Material theme.
 */
@Composable
fun RateHistoryScreen(
    historyList: List<RateHistoryEntity>,
    onClearHistory: () -> Unit,
    onNavigateBack: () -> Unit,
    isDark: Boolean = isSystemInDarkTheme(),
    modifier: Modifier = Modifier
) {
    // "TODAS" is the sentinel for no filter; any other value is compared exactly against
    // RateHistoryEntity.currencyCode. Both flags use plain remember, so they survive recomposition
    // but reset to "TODAS" and closed once the screen leaves composition or the activity is
    // recreated.
    var selectedFilterCurrency by remember { mutableStateOf("TODAS") }
    var showClearConfirmDialog by remember { mutableStateOf(false) }

    // Keyed on both the list and the filter, so the filter runs again only when new history
    // arrives or a chip is tapped. For example, with 10 entries of which 3 have code "USD",
    // choosing "USD" yields those 3 in their original order. With "TODAS" the same list instance
    // is passed through unfiltered.
    val filteredHistory = remember(historyList, selectedFilterCurrency) {
        if (selectedFilterCurrency == "TODAS") {
            historyList
        } else {
            historyList.filter { it.currencyCode == selectedFilterCurrency }
        }
    }

    // The ambient background wraps the whole Scaffold, and the Scaffold and top bar are made
    // transparent so that background shows through behind both.
    LiquidAmbientBackground(modifier = modifier.fillMaxSize(), isDark = isDark) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .testTag("rate_history_screen"),
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // The title and subtitle colors switch between the shared theme tokens
                            // for dark and light, the same pairing used for other headings on this
                            // screen.
                            Text(
                                text = "Historial y Gráficos 📈",
                                color = if (isDark) TextWhite else SlateTitleLight,
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                            )
                            Text(
                                text = "Fluctuaciones por hora y registro de mercado",
                                color = if (isDark) TextMuted else SlateSubtitleLight,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            // Only renders the back arrow; navigation itself is left to the
                            // onNavigateBack callback passed in.
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "Volver"
                            )
                        }
                    },
                    actions = {
                        if (historyList.isNotEmpty()) {
                            // Tapping only opens the confirmation dialog; nothing is deleted here.
                            // The button is drawn only while the unfiltered historyList has
                            // entries, so it stays visible even when the current filter leaves the
                            // list empty.
                            IconButton(onClick = { showClearConfirmDialog = true }) {
                                Icon(
                                    imageVector = Icons.Default.DeleteSweep,
                                    contentDescription = "Borrar Todo",
                                    tint = Color(0xFFEF4444)
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 1. Gráfico Grande Interacto
                item {
                    // Sincronizar la gráfica con el filtro seleccionado, excepto cuando es "TODAS"
                    val graphCurrencyCode = if (selectedFilterCurrency == "TODAS") {
                        "USDT" // Mostrar mini-gráfica principal del Cripto por defecto si no hay selección activa
                    } else {
                        // Any chip other than "Todas" passes its stored code straight through, so
                        // after tapping the custom-rate chip the chart receives "PAR".
                        selectedFilterCurrency
                    }

                    // The chart always gets the full historyList, not filteredHistory; only
                    // initialCurrency changes with the chip.
                    RateHistoryChartSection(
                        historyList = historyList,
                        isDark = isDark,
                        modifier = Modifier.padding(top = 4.dp),
                        initialCurrency = graphCurrencyCode
                    )
                }

                // 2. Cabecera y Filtros Interactivos
                item {
                    // A plain header row; it scrolls away with the list because it is an item of
                    // the LazyColumn, not part of the top bar.
                    Text(
                        text = "Registro Detallado por Moneda",
                        modifier = Modifier.padding(top = 8.dp),
                        color = if (isDark) TextWhite else SlateTitleLight,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                // The chips sit in their own horizontally scrolling row inside one vertical list
                // item. Every chip sets the filter to a fixed code, so tapping an already selected
                // chip leaves it selected; there is no toggle back to "TODAS" except the first
                // chip.
                item {
                    // Selector horizontal desplazable (LazyRow) para filtrar de manera premium
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Selected only when the sentinel is active. The chip colors here are the
                        // shared sky-blue scheme that the USDT chip repeats.
                        item {
                            FilterChip(
                                selected = selectedFilterCurrency == "TODAS",
                                onClick = { selectedFilterCurrency = "TODAS" },
                                label = { Text("Todas", fontWeight = if (selectedFilterCurrency == "TODAS") FontWeight.Bold else FontWeight.Medium) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = if (isDark) Color(0xFF1E293B) else Color(0xFFF1F5F9),
                                    labelColor = if (isDark) Color(0xFFF1F5F9) else Color(0xFF334155),
                                    selectedContainerColor = if (isDark) Color(0xFF0284C7) else Color(0xFFE0F2FE),
                                    selectedLabelColor = if (isDark) Color.White else Color(0xFF0369A1)
                                )
                            )
                        }
                        item {
                            // Stores "USDT", the same code the chart falls back to when no filter
                            // is set.
                            FilterChip(
                                selected = selectedFilterCurrency == "USDT",
                                onClick = { selectedFilterCurrency = "USDT" },
                                label = { Text("🪙 USDT Binance", fontWeight = if (selectedFilterCurrency == "USDT") FontWeight.Bold else FontWeight.Medium) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = if (isDark) Color(0xFF1E293B) else Color(0xFFF1F5F9),
                                    labelColor = if (isDark) Color(0xFFF1F5F9) else Color(0xFF334155),
                                    selectedContainerColor = if (isDark) Color(0xFF0284C7) else Color(0xFFE0F2FE),
                                    selectedLabelColor = if (isDark) Color.White else Color(0xFF0369A1)
                                )
                            )
                        }
                        item {
                            // Stores "USD"; its selected state uses an amber color pair to tell it
                            // apart from the USDT chip.
                            FilterChip(
                                selected = selectedFilterCurrency == "USD",
                                onClick = { selectedFilterCurrency = "USD" },
                                label = { Text("🇺🇸 Dólar BCV", fontWeight = if (selectedFilterCurrency == "USD") FontWeight.Bold else FontWeight.Medium) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = if (isDark) Color(0xFF1E293B) else Color(0xFFF1F5F9),
                                    labelColor = if (isDark) Color(0xFFF1F5F9) else Color(0xFF334155),
                                    selectedContainerColor = if (isDark) Color(0xFFD97706) else Color(0xFFFEF3C7),
                                    selectedLabelColor = if (isDark) Color.White else Color(0xFF92400E)
                                )
                            )
                        }
                        item {
                            // Stores "EUR"; the unselected colors match the other chips and only
                            // the selected pair changes, here to indigo.
                            FilterChip(
                                selected = selectedFilterCurrency == "EUR",
                                onClick = { selectedFilterCurrency = "EUR" },
                                label = { Text("🇪🇺 Euro BCV", fontWeight = if (selectedFilterCurrency == "EUR") FontWeight.Bold else FontWeight.Medium) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = if (isDark) Color(0xFF1E293B) else Color(0xFFF1F5F9),
                                    labelColor = if (isDark) Color(0xFFF1F5F9) else Color(0xFF334155),
                                    selectedContainerColor = if (isDark) Color(0xFF4F46E5) else Color(0xFFEEF2FF),
                                    selectedLabelColor = if (isDark) Color.White else Color(0xFF3730A3)
                                )
                            )
                        }
                        item {
                            // The chip counts as selected for "PERS", "PARALELO" or "PAR", and a
                            // tap stores "PAR", the code the custom rate's history is saved under
                            // (CurrencyType.CUSTOM), since the list filter compares codes exactly.
                            val isSelectedPers = selectedFilterCurrency == "PERS" || selectedFilterCurrency == "PARALELO" || selectedFilterCurrency == "PAR"
                            // The label weight follows isSelectedPers rather than an equality
                            // test, so it is bold for any of the three accepted codes.
                            FilterChip(
                                selected = isSelectedPers,
                                onClick = { selectedFilterCurrency = "PAR" },
                                label = { Text("⚙️ Tasa Pactada", fontWeight = if (!isSelectedPers) FontWeight.Medium else FontWeight.Bold) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = if (isDark) Color(0xFF1E293B) else Color(0xFFF1F5F9),
                                    labelColor = if (isDark) Color(0xFFF1F5F9) else Color(0xFF334155),
                                    selectedContainerColor = if (isDark) Color(0xFF8B5CF6) else Color(0xFFF3E8FF),
                                    selectedLabelColor = if (isDark) Color.White else Color(0xFF6B21A8)
                                )
                            )
                        }
                    }
                }

                // 3. Lista de Registros
                if (filteredHistory.isEmpty()) {
                    // Shown instead of cards whenever the filtered list is empty, whether the
                    // whole history is empty or just the chosen currency.
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(160.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon carries no content description, so the text lines below are
                            // the only thing accessibility services announce for this state.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    imageVector = Icons.Default.History,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = if (isDark) Color(0xFF64748B) else Color(0xFF94A3B8)
                                )
                                Spacer(Modifier.height(8.dp))
                                // Picks the message from the unfiltered list. With 5 saved entries
                                // and the filter on "EUR" but none in euros, it reads "No hay
                                // registros para este filtro."; with no entries at all it reads
                                // "No hay historial registrado aún."
                                Text(
                                    text = if (historyList.isEmpty()) "No hay historial registrado aún." else "No hay registros para este filtro.",
                                    color = if (isDark) Color(0xFFE2E8F0) else Color(0xFF1E293B),
                                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                                )
                                // The same hint line appears under either message.
                                Text(
                                    text = "Las tasas se guardan automáticamente con cada variación.",
                                    color = if (isDark) Color(0xFF94A3B8) else Color(0xFF64748B),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                } else {
                    // Each card is keyed by the entity id so scroll position and item state follow
                    // the entry when the list changes. Compose requires these keys to be unique
                    // within the list, so two entries sharing an id would make the LazyColumn
                    // fail.
                    items(filteredHistory, key = { it.id }) { entry ->
                        RateHistoryCard(
                            item = entry,
                            isDark = isDark
                        )
                    }
                }

                // 4. Espaciado de navegación
                item {
                   // Leaves 100 dp of empty scroll space after the last card or the empty state,
                   // so the final entry can be scrolled up clear of the bottom edge.
                   Spacer(Modifier.height(100.dp))
                }
            }

            // Alerta de borrado del historial
            if (showClearConfirmDialog) {
                // Dismissing by tapping outside, pressing back or choosing Cancel only closes the
                // dialog. On confirm the callback runs before the flag is cleared; once the caller
                // supplies an empty list, the delete button hides itself and the empty state
                // appears.
                AlertDialog(
                    onDismissRequest = { showClearConfirmDialog = false },
                    title = { Text("¿Borrar Historial?") },
                    text = { Text("Esto eliminará permanentemente todos los registros cronológicos de las bases de datos locales.") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                onClearHistory()
                                showClearConfirmDialog = false
                            }
                        ) {
                            // The confirm label reuses the red of the delete icon so the
                            // destructive action reads the same in both places.
                            Text("Borrar", color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showClearConfirmDialog = false }) {
                            // Cancel does the same as onDismissRequest and never calls
                            // onClearHistory.
                            Text("Cancelar")
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws one history entry. The when maps the currency code to an emoji, a display name, a glow
 * color for the glass surfaces and a color for the rate text, and destructures the four through
 * the data class's component functions. "PERS", "PARALELO" and "PAR" all share the custom-rate
 * look. Any other code falls back to a globe icon, the raw code as its name and the theme's
 * primary color for both glow and text.
 */
@Composable
private fun RateHistoryCard(
    item: RateHistoryEntity,
    isDark: Boolean
) {
    // Determinar íconos y nombres según el código
    val (flag, name, glowColor, badgeTextColor) = when (item.currencyCode) {
        "USDT" -> Quadruple(
            "🪙",
            "Tasa USDT Binance P2P",
            Color(0xFF0284C7),
            if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
        )
        "USD" -> Quadruple(
            "🇺🇸",
            "Dólar Oficial BCV",
            Color(0xFF10B981),
            if (isDark) Color(0xFF34D399) else Color(0xFF047857)
        )
        "EUR" -> Quadruple(
            "🇪🇺",
            "Euro Oficial BCV",
            Color(0xFF3B82F6),
            if (isDark) Color(0xFF60A5FA) else Color(0xFF1D4ED8)
        )
        "PERS", "PARALELO", "PAR" -> Quadruple(
            "⚙️",
            "Tasa Pactada",
            Color(0xFF8B5CF6),
            if (isDark) Color(0xFFA78BFA) else Color(0xFF6D28D9)
        )
        else -> Quadruple(
            "🌐",
            item.currencyCode,
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.primary
        )
    }

    // The pattern always gives two decimals and groups thousands, using the default locale's
    // separators: 36.5 becomes "36.50", and 1234.5 becomes "1,234.50" in an English locale. The
    // formatter is created again on every recomposition of the card.
    val formatter = DecimalFormat("#,##0.00")

    // The outer glass surface takes the glow color chosen above, so each currency gets its own
    // tint; the dark and light branches pass different values for the same argument.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                RoundedCornerShape(16.dp),
                isDark,
                glowColor,
                if (isDark) 0.65f else 0.85f,
                2.dp
            )
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Because the left side carries weight 1f, the Row measures the unweighted rate column
        // first and gives the left side only the width left over. A long rate therefore keeps its
        // full width, and the name, date and source lines are cut to one line instead.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Izquierda: Ícono y Datos informativos
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Ícono
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .liquidGlass(
                            CircleShape,
                            isDark,
                            glowColor,
                            0.5f,
                            1.dp
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The flag emoji is drawn as text inside a small circular glass surface tinted
                    // with the same glow color.
                    Text(text = flag, fontSize = 20.sp)
                }
                // Fixed gap between the icon circle and the text column; the inner Column's weight
                // then takes all remaining width.
                Spacer(Modifier.width(12.dp))
                
                // Texto descriptivo
                Column(modifier = Modifier.weight(1f)) {
                    // The name comes from the when above, so unknown codes show the code itself
                    // here.
                    Text(
                        text = name,
                        color = if (isDark) TextWhite else SlateTitleLight,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        maxLines = 1
                    )
                    // Date and time share one line behind a small clock icon.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Decorative only, with no content description.
                        Icon(
                            imageVector = Icons.Default.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = if (isDark) Color(0xFF94A3B8) else Color(0xFF64748B)
                        )
                        // The date goes through the shared formatter while the time field is shown
                        // as stored, joined by a bullet; maxLines keeps the pair on one line.
                        Text(
                            // Formatear la fecha a un formato de lectura natural
                            text = "${AppDateFormatter.formatToNaturalSpanishDate(item.dateFormatted)} • ${item.timeFormatted}",
                            color = if (isDark) TextMuted else SlateSubtitleLight,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                            maxLines = 1
                        )
                    }
                    // Shows the entity's source field as given, prefixed with "Fuente:"; it uses a
                    // fixed blue in both themes rather than the card's currency color.
                    Text(
                        text = "Fuente: ${item.source}",
                        color = if (isDark) Color(0xFF38BDF8) else Color(0xFF0369A1),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Medium),
                        maxLines = 1
                    )
                }
            }

            // Guarantees at least 8 dp between the weighted left side and the rate, even when the
            // left text is truncated.
            Spacer(Modifier.width(8.dp))

            // Derecha: Precio o Tasa en VES
            Column(
                horizontalAlignment = Alignment.End
            ) {
                // The rate is colored with the currency's badge color and given the "VES" suffix.
                // softWrap false with maxLines 1 keeps a long value on one line, relying on the
                // Row measuring this column first so it gets the width it needs.
                Text(
                    text = "${formatter.format(item.rate)} VES",
                    color = badgeTextColor,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 15.5.sp
                    )
                )
            }
        }
    }
}

/**
 * The four values a history card picks from its currency code.
 */
private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
