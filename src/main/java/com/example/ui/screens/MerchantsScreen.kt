/*
 * Shows a merchant directory that can be filtered by category, with a dialog for adding custom
 * merchants. MerchantsScreen collects the ViewModel's merchant list as state. It keeps the chosen
 * category and the open/closed state of the form in remembered local state, and works out the
 * visible list again on each recomposition. MerchantCard holds no state. It only raises callbacks,
 * which the screen turns into ViewModel calls keyed by merchant id, so a card redraws only when
 * the collected list changes. AddMerchantDialog keeps its own draft fields and passes a finished
 * Merchant to onSave. The screen then asks the ViewModel to save it and closes the form.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.AcceptedPayment
import com.example.data.model.Merchant
import com.example.data.model.MerchantCategory
import com.example.ui.viewmodel.TasaYaViewModel

/**
 * Directorio de Comercios: the ViewModel's merchants filtered by category chips (ALL first), each
 * with its payments, city and contacts, a favourite toggle, and a form for custom merchants.
 * Back (top bar or system) only calls onNavigateBack; the tab underneath is left as it was.
 */
@Composable
fun MerchantsScreen(
    viewModel: TasaYaViewModel,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes the screen each time the ViewModel emits a new list, so favourite
    // toggles, deletions and saves appear without the screen keeping its own copy of the
    // merchants.
    val merchants by viewModel.merchants.collectAsState()
    // This is remembered only while the screen stays in composition, so each time the screen is
    // entered again the filter starts on ALL.
    var selectedCategory by remember { mutableStateOf(MerchantCategory.ALL) }
    // Controls the dialog at the end of this function. Setting it to true composes
    // AddMerchantDialog, and both dismiss and save set it back to false.
    var showAddForm by remember { mutableStateOf(false) }

    // Sends the system back gesture to the same callback as the top bar arrow while this screen is
    // composed, so both routes behave the same.
    BackHandler(onBack = onNavigateBack)

    // ALL passes the list through; any other chip keeps only that category. The repository's
    // order (favourites first, then by name) is kept.
    val visibleMerchants = if (selectedCategory == MerchantCategory.ALL) {
        merchants
    } else {
        // The filter is not remembered, so it runs again on every recomposition. For example, with
        // RETAIL selected and three merchants of which one is RETAIL, only that one card is drawn.
        merchants.filter { it.category == selectedCategory }
    }

    // The top bar below also gets zero window insets, for the same reason given for
    // contentWindowInsets.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("merchants_screen"),
        // Shown inside the main screen's scaffold, which already keeps clear of the system bars.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Directorio de Comercios",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                    }
                },
                actions = {
                    IconButton(onClick = { showAddForm = true }) {
                        Icon(Icons.Default.Add, contentDescription = "Agregar comercio")
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0)
            )
        }
    ) { innerPadding ->
        // A plain scrolling column: the directory is short, and every card stays in the tree.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Every category gets a chip, ALL included, in the enum's declaration order. Tapping a
            // chip only selects it, so the way back to the full list is the ALL chip. FlowRow
            // moves chips onto further lines when they don't fit across.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MerchantCategory.entries.forEach { category ->
                    FilterChip(
                        selected = selectedCategory == category,
                        onClick = { selectedCategory = category },
                        label = { Text("${category.emoji} ${category.displayName}") },
                        modifier = Modifier.testTag("merchant_filter_${category.name}")
                    )
                }
            }

            // This also covers an empty directory under ALL. The message sits below the chips so
            // the user can still switch category.
            if (visibleMerchants.isEmpty()) {
                Text(
                    text = "No hay comercios en esta categoría.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Each callback captures its own merchant's id, so the ViewModel gets the id of the
            // card that was tapped. onDelete is passed for every merchant, but the card only
            // offers it for custom ones.
            visibleMerchants.forEach { merchant ->
                MerchantCard(
                    merchant = merchant,
                    onToggleFavorite = { viewModel.toggleFavoriteMerchant(merchant.id) },
                    onDelete = { viewModel.deleteCustomMerchant(merchant.id) }
                )
            }
        }
    }

    // The dialog is composed after the Scaffold, so it appears over it. When showAddForm turns
    // false, the dialog leaves composition and its remembered draft is dropped, so each opening
    // starts blank.
    if (showAddForm) {
        AddMerchantDialog(
            // The form starts on the category being browsed; under ALL it starts on RETAIL, the
            // repository's own fallback category.
            initialCategory = if (selectedCategory == MerchantCategory.ALL) MerchantCategory.RETAIL else selectedCategory,
            onDismiss = { showAddForm = false },
            onSave = { merchant ->
                viewModel.saveCustomMerchant(merchant)
                showAddForm = false
            }
        )
    }
}

/**
 * Draws one merchant and reports taps through its two callbacks. It keeps no state, so everything
 * shown comes from the Merchant passed in.
 */
@Composable
private fun MerchantCard(
    merchant: Merchant,
    onToggleFavorite: () -> Unit,
    onDelete: () -> Unit
) {
    // The test tag includes the id. For example, a merchant with id "custom_42" gets
    // "merchant_card_custom_42", so tests can target one card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("merchant_card_${merchant.id}"),
        shape = RoundedCornerShape(14.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column whatever width the icon buttons leave, so a
                // long name wraps instead of pushing the star off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = merchant.name,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // The city is always shown. Custom merchants saved with a blank city show
                    // "Nacional" here.
                    Text(
                        text = "${merchant.category.emoji} ${merchant.category.displayName} · ${merchant.city}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The icon, tint and content description all depend on isFavorite. The description
                // includes the name so a screen reader can tell one card's star from another.
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        imageVector = if (merchant.isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = if (merchant.isFavorite) {
                            "Quitar de favoritos: ${merchant.name}"
                        } else {
                            "Agregar a favoritos: ${merchant.name}"
                        },
                        tint = if (merchant.isFavorite) Color(0xFFF59E0B) else MaterialTheme.colorScheme.outline
                    )
                }
                // Only user-added merchants can be removed; the built-in list stays.
                if (merchant.isCustom) {
                    IconButton(onClick = onDelete) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Eliminar comercio: ${merchant.name}",
                            tint = Color(0xFFEF4444)
                        )
                    }
                }
            }

            // Optional text fields are skipped when blank instead of being drawn as empty lines.
            // Payment instructions, WhatsApp and Instagram below follow the same rule.
            if (merchant.description.isNotBlank()) {
                Text(text = merchant.description, style = MaterialTheme.typography.bodyMedium)
            }

            // A merchant with no accepted payments still gets this FlowRow. It has no children but
            // keeps its 6 dp vertical padding.
            FlowRow(
                modifier = Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                merchant.acceptedPayments.forEach { payment ->
                    // badgeColor is a packed opaque ARGB value; white text stays readable on all of them.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(payment.badgeColor))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = payment.label,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            if (merchant.paymentInstructions.isNotBlank()) {
                Text(
                    text = merchant.paymentInstructions,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // WhatsApp and Instagram are shown as plain text only. Tapping them does nothing.
            if (merchant.whatsapp.isNotBlank()) {
                Text(text = "WhatsApp: ${merchant.whatsapp}", style = MaterialTheme.typography.bodySmall)
            }
            if (merchant.instagram.isNotBlank()) {
                Text(text = "Instagram: ${merchant.instagram}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Form for a custom merchant. Saving needs a name and at least one payment type; the id is made
 * from the clock, so each save adds a new entry.
 */
@Composable
private fun AddMerchantDialog(
    initialCategory: MerchantCategory,
    onDismiss: () -> Unit,
    onSave: (Merchant) -> Unit
) {
    // Each field is remembered inside the dialog, so a draft lasts only while the dialog is open.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var whatsapp by remember { mutableStateOf("") }
    var instagram by remember { mutableStateOf("") }
    // initialCategory is read only on the first composition. Changing the screen's filter while
    // the dialog is open does not move the form's selection.
    var category by remember { mutableStateOf(initialCategory) }
    // Kept as a set so that tapping a chip twice removes it and no type can be added twice. The
    // tap order is lost when saving.
    var payments by remember { mutableStateOf(setOf<AcceptedPayment>()) }

    // isNotBlank treats whitespace as empty, so a name of "   " keeps Guardar disabled. Every
    // field other than the name and the payments is optional.
    val canSave = name.isNotBlank() && payments.isNotEmpty()

    // Tapping outside the dialog or pressing back calls onDismiss, which drops the draft the same
    // way Cancelar does.
    AlertDialog(
        onDismissRequest = onDismiss,
        // With the platform's default width the window is measured at the preferred dialog width
        // and again at the width it is given; where those differ, the text fields change size on
        // every pass and never settle. The dialog keeps its own width and margin instead.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(horizontal = 24.dp).testTag("add_merchant_dialog"),
        title = { Text("Nuevo Comercio", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Description is the only field without singleLine, so it is the one that can grow
                // to several lines.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Nombre del comercio") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("merchant_form_name")
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Descripción") },
                    modifier = Modifier.fillMaxWidth().testTag("merchant_form_description")
                )
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it },
                    label = { Text("Ciudad") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("merchant_form_city")
                )
                OutlinedTextField(
                    value = whatsapp,
                    onValueChange = { whatsapp = it },
                    label = { Text("WhatsApp") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("merchant_form_whatsapp")
                )
                OutlinedTextField(
                    value = instagram,
                    onValueChange = { instagram = it },
                    label = { Text("Instagram") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("merchant_form_instagram")
                )

                // ALL is left out of the form's chips, so a saved merchant always has a concrete
                // category. One chip is always selected, starting from initialCategory.
                Text("Categoría", fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MerchantCategory.entries.filter { it != MerchantCategory.ALL }.forEach { option ->
                        FilterChip(
                            selected = category == option,
                            onClick = { category = option },
                            label = { Text("${option.emoji} ${option.displayName}") },
                            modifier = Modifier.testTag("merchant_form_category_${option.name}")
                        )
                    }
                }

                Text("Métodos de pago aceptados", fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Every payment type is offered. isSelected is read when the chip is drawn, so
                    // each tap toggles the type relative to what the user currently sees.
                    AcceptedPayment.entries.forEach { option ->
                        val isSelected = option in payments
                        FilterChip(
                            selected = isSelected,
                            onClick = { payments = if (isSelected) payments - option else payments + option },
                            label = { Text(option.label) },
                            modifier = Modifier.testTag("merchant_form_payment_${option.name}")
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        Merchant(
                            id = "custom_${System.currentTimeMillis()}",
                            name = name.trim(),
                            category = category,
                            description = description.trim(),
                            // Payments keep the enum's order, not the order they were tapped.
                            acceptedPayments = AcceptedPayment.entries.filter { it in payments },
                            city = city.trim().ifBlank { "Nacional" },
                            whatsapp = whatsapp.trim(),
                            instagram = instagram.trim(),
                            isCustom = true
                        )
                    )
                },
                enabled = canSave,
                modifier = Modifier.testTag("merchant_form_save")
            ) {
                // The button stays disabled until canSave holds, so onSave never gets a nameless
                // merchant or one with no payments. The text fields are trimmed before saving, and
                // a city of "  " is saved as "Nacional". The id is "custom_" followed by the
                // current time in milliseconds.
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}
