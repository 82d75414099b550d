/*
 * Builds the app's side navigation drawer as a stateless Compose sheet: the caller passes in the
 * current route and theme mode, and every tap goes back out through a callback, so the drawer
 * keeps no state of its own. The theme mode is resolved once into isDark, and that flag is passed
 * to every private helper so the glass surfaces follow an explicit Light or Dark choice rather
 * than only the device setting. DrawerItem draws the rows, DrawerSectionTitle the group labels,
 * DrawerHeader the top block and ThemeOptionChip the three theme buttons. The two share cards are
 * the only actions handled inside the drawer; they build send intents and start them through the
 * local context.
 */
package com.example.ui.components

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ThemeMode
import com.example.ui.theme.liquidGlass

/**
 * Top-level drawer entry. currentRoute is compared with the literal strings "home", "ai_studio",
 * "history", "payment_methods" and "merchants". Any other value, including an empty string, leaves
 * every row unhighlighted. onNavigateAiStudio and onOpenReceiptModal default to empty lambdas, so
 * if a caller omits them the rows still show a ripple when tapped but nothing happens.
 * onFutureFeatureClick receives a title and a multi-line description and leaves their display to
 * the caller.
 */
@Composable
fun AppNavigationDrawer(
    currentRoute: String,
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    onSelectThemeMode: (ThemeMode) -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateAiStudio: () -> Unit = {},
    onNavigateHistory: () -> Unit,
    onNavigatePaymentMethods: () -> Unit,
    onNavigateMerchants: () -> Unit,
    onOpenPriceAlerts: () -> Unit,
    onOpenCharts: () -> Unit,
    onOpenReceiptModal: () -> Unit = {},
    onOpenSettings: () -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenNotificationsSettings: () -> Unit,
    onRefreshRates: () -> Unit,
    onFutureFeatureClick: (title: String, desc: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // LIGHT and DARK fix the result whatever the device uses; only SYSTEM reads
    // isSystemInDarkTheme. That read happens during composition, so a device theme change
    // recomposes the drawer. For example, themeMode DARK on a phone in light mode still gives
    // isDark = true, and every glass surface below renders its dark variant.
    val isDark = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Captured here because the clickable lambdas below are not composable and cannot read
    // LocalContext themselves; both share cards use it to call startActivity.
    val context = LocalContext.current

    // The sheet has a fixed 325 dp width. Tonal elevation is zero, so the container color chosen
    // from isDark is shown as given and not tinted by the elevation overlay. The test tag lets UI
    // tests locate the whole sheet.
    ModalDrawerSheet(
        modifier = modifier
            .width(325.dp)
            .fillMaxHeight()
            .testTag("app_navigation_drawer"),
        drawerContainerColor = if (isDark) Color(0xF0081220) else Color(0xF5F8FAFC),
        drawerTonalElevation = 0.dp
    ) {
        // The column scrolls because the header, rows, cards and chips together can be taller than
        // a short screen. Without verticalScroll the lower rows, such as About, would be cut off
        // and could not be reached.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
        ) {
            // 1. Cabecera del Drawer
            DrawerHeader(isDark = isDark)

            // This gap separates the header's rounded bottom edge from the first section label.
            Spacer(modifier = Modifier.height(10.dp))

            // Sección "HERRAMIENTAS & FINANZAS"
            DrawerSectionTitle("HERRAMIENTAS & FINANZAS")

            // 1. Inicio & Cotizaciones
            DrawerItem(
                label = "Inicio & Cotizaciones",
                sublabel = "Tasas BCV, Mercado y Calculadora",
                icon = Icons.Outlined.Home,
                selected = currentRoute == "home",
                isDark = isDark,
                onClick = onNavigateHome,
                testTag = "drawer_item_home"
            )

            // 1b. Escáner de IA
            DrawerItem(
                label = "Escáner & Guía ⚡",
                sublabel = "Lector de facturas, pagos y preguntas frecuentes",
                icon = Icons.Filled.ReceiptLong,
                selected = currentRoute == "ai_studio",
                isDark = isDark,
                onClick = onNavigateAiStudio,
                testTag = "drawer_item_ai_studio"
            )

            // 2. Gráficos de Cambios
            DrawerItem(
                label = "Gráficos de Fluctuaciones",
                sublabel = "Análisis visual de subidas y bajadas",
                icon = Icons.Filled.ShowChart,
                selected = false,
                isDark = isDark,
                onClick = onOpenCharts,
                testTag = "drawer_item_charts"
            )

            // 3. Alertas Inteligentes
            DrawerItem(
                label = "Alertas de Precio Objetivo",
                sublabel = "Notificaciones automáticas al alcanzar metas 🎯",
                icon = Icons.Outlined.Notifications,
                selected = false,
                isDark = isDark,
                onClick = onOpenPriceAlerts,
                testTag = "drawer_item_price_alerts"
            )

            // 4. Tarjeta de Cotización
            DrawerItem(
                label = "Tarjeta de Cotización",
                sublabel = "Generar comprobante en imagen HD o texto 🧾",
                icon = Icons.Outlined.ReceiptLong,
                selected = false,
                isDark = isDark,
                onClick = onOpenReceiptModal,
                testTag = "drawer_item_receipt"
            )

            // Highlighted only when currentRoute is exactly "history". Like the other route-bound
            // rows, its selected flag is recomputed from currentRoute on every recomposition, so
            // the highlight moves as soon as the caller passes a new route.
            DrawerItem(
                label = "Historial de Tasas",
                sublabel = "Registros de actualizaciones y auditoría",
                icon = Icons.Outlined.History,
                selected = currentRoute == "history",
                isDark = isDark,
                onClick = onNavigateHistory,
                testTag = "drawer_item_history"
            )

            // 5. Métodos de Pago
            DrawerItem(
                label = "Mis Métodos de Pago",
                sublabel = "Pago Móvil, Zelle, Binance Pay y más",
                icon = Icons.Outlined.AccountBalanceWallet,
                selected = currentRoute == "payment_methods",
                isDark = isDark,
                onClick = onNavigatePaymentMethods,
                testTag = "drawer_item_payment_methods"
            )

            // This is the last route-bound row in the list. The rows above that pass selected =
            // false (charts, alerts, receipt) are never drawn highlighted, whatever currentRoute
            // holds.
            DrawerItem(
                label = "Directorio de Comercios",
                sublabel = "Farmatodo, Traki, Bio y aliados",
                icon = Icons.Outlined.Storefront,
                selected = currentRoute == "merchants",
                isDark = isDark,
                onClick = onNavigateMerchants,
                testTag = "drawer_item_merchants"
            )

            // Every divider uses outlineVariant at 30% alpha, which keeps the breaks between
            // sections faint in both themes.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            // --- DIFUSIÓN / MENSAJERÍA ---
            DrawerSectionTitle("DIFUSIÓN & MENSAJERÍA")

            // 6. WhatsApp Share
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 4.dp)
                    .liquidGlass(
                        shape = RoundedCornerShape(16.dp),
                        isDark = isDark,
                        glowTint = WhatsAppGreen,
                        backgroundAlpha = if (isDark) 0.55f else 0.75f,
                        elevation = 2.dp
                    )
                    .clickable {
                        // The text is built when the card is tapped. It travels as EXTRA_TEXT with
                        // MIME type text/plain, which is what the send targets match against.
                        val shareText = "📊 Consulta las tasas oficiales del BCV y Binance P2P en tiempo real con TasaYa Venezuela 🇻🇪"
                        // setPackage limits the intent to the WhatsApp package. When that app is
                        // installed, it opens directly and no chooser appears.
                        val waIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, shareText)
                            type = "text/plain"
                            setPackage("com.whatsapp") // Default to WhatsApp
                        }
                        // If nothing in that package can handle the intent, startActivity throws
                        // ActivityNotFoundException. The catch accepts any Exception and sends a
                        // second intent with the same action, text and type but no package
                        // restriction.
                        try {
                            context.startActivity(waIntent)
                        } catch (e: Exception) {
                            // if WhatsApp is not installed, naturally defer to system share chooser
                            val genericIntent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT, shareText)
                                type = "text/plain"
                            }
                            // createChooser opens the system share sheet so the user can pick any
                            // app that accepts plain text. The second argument is the title shown
                            // above the list.
                            context.startActivity(Intent.createChooser(genericIntent, "Compartir TasaYa"))
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // The outer 14/4 dp padding comes before liquidGlass and clickable, so that margin
                // is neither styled nor tappable. The inner 12/10 dp padding comes after
                // clickable, so it lies inside the tap area around this row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    WhatsAppLogo(size = 32.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the text column all the width left after the 32 dp logo and
                    // the 12 dp spacer. Long text then wraps instead of pushing the row wider than
                    // the card.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Compartir por WhatsApp",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        )
                        // The secondary line uses an 11 sp body-small style and the
                        // onSurfaceVariant color, matching the sublabels of DrawerItem.
                        Text(
                            "Envía cotizaciones a tus contactos",
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // 7. Message Share (SMS / Texto)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 4.dp)
                    .liquidGlass(
                        shape = RoundedCornerShape(16.dp),
                        isDark = isDark,
                        glowTint = Color(0xFF38BDF8),
                        backgroundAlpha = if (isDark) 0.55f else 0.75f,
                        elevation = 2.dp
                    )
                    .clickable {
                        val shareText = "📊 Consulta las tasas oficiales del BCV y Binance P2P con TasaYa Venezuela 🇻🇪"
                        // Unlike the first card, no package is set, so this intent can always be
                        // resolved by the chooser and needs no fallback path.
                        val smsIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, shareText)
                            type = "text/plain"
                        }
                        // This card always goes through the system chooser, even when a default
                        // text app exists, so the user picks the target each time.
                        context.startActivity(Intent.createChooser(smsIntent, "Enviar TasaYa por Mensaje"))
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MessageIconBadge(size = 32.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    // As in the first card, the weight lets the text take the width left after the
                    // 32 dp badge and the spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Enviar por Mensaje",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        )
                        Text(
                            "Comparte cotizaciones por SMS o chat",
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            // --- APARIENCIA (SELECTOR DE TEMA) ---
            DrawerSectionTitle("APARIENCIA & TEMA")

            // Theme selector chips
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 4.dp)
                    .liquidGlass(
                        shape = RoundedCornerShape(16.dp),
                        isDark = isDark,
                        backgroundAlpha = if (isDark) 0.5f else 0.7f,
                        elevation = 2.dp
                    )
                    .padding(6.dp)
            ) {
                // spacedBy puts 6 dp between the three chips, and each chip's weight(1f) splits
                // the remaining width equally. For example, 285 dp of available width minus two 6
                // dp gaps leaves 273 dp, which gives 91 dp per chip.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // selected is compared with themeMode, not with isDark. Under SYSTEM only the
                    // Sistema chip is highlighted, even while the drawer renders dark. A tap only
                    // reports the choice through onSelectThemeMode; the highlight moves only when
                    // the caller passes the new themeMode back in.
                    ThemeOptionChip(
                        label = "☀️ Claro",
                        selected = themeMode == ThemeMode.LIGHT,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelectThemeMode(ThemeMode.LIGHT) },
                        testTag = "theme_chip_light"
                    )
                    // Picking this chip gives isDark = true on the next composition, no matter
                    // what the device theme is.
                    ThemeOptionChip(
                        label = "🌙 Oscuro",
                        selected = themeMode == ThemeMode.DARK,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelectThemeMode(ThemeMode.DARK) },
                        testTag = "theme_chip_dark"
                    )
                    // Selecting SYSTEM hands the dark/light decision back to isSystemInDarkTheme,
                    // as in the when block above.
                    ThemeOptionChip(
                        label = "⚙️ Sistema",
                        selected = themeMode == ThemeMode.SYSTEM,
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelectThemeMode(ThemeMode.SYSTEM) },
                        testTag = "theme_chip_system"
                    )
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            // --- SISTEMA & PREFERENCIAS ---
            DrawerSectionTitle("SISTEMA & PREFERENCIAS")

            // 9. Preferencias / Configuraciones, temas
            DrawerItem(
                label = "Ajustes / Preferencias",
                sublabel = "Notificaciones (USDT, BCV), Tema, Tasas ⚙️",
                icon = Icons.Filled.Settings,
                selected = false,
                isDark = isDark,
                onClick = onOpenSettings,
                testTag = "drawer_item_settings"
            )

            // --- WIDGETS DE ESCRITORIO ---
            DrawerItem(
                label = "Widgets de Inicio",
                sublabel = "Resumen 4x2, BCV Compacto y Tasa Mañana 📱",
                icon = Icons.Filled.Widgets,
                selected = false,
                isDark = isDark,
                onClick = {
                    onFutureFeatureClick(
                        "📱 Widgets de Escritorio TasaYa",
                        "Para agregarlos a tu pantalla de inicio:\n\n" +
                        "1. Ve a la pantalla principal de tu teléfono.\n" +
                        "2. Mantén presionado un espacio vacío de la pantalla.\n" +
                        "3. Selecciona 'Widgets' y busca 'TasaYa'.\n" +
                        "4. Escoge entre:\n" +
                        "   • 📊 Resumen General (4x2): USD, EUR, USDT con logotipo oficial y botón de recarga.\n" +
                        "   • 🏛️ BCV Compacto (3x1): Cotizaciones vigentes del Banco Central con acceso rápido.\n" +
                        "   • 🔮 Tasa Mañana BCV (3x2): Visualiza al instante la próxima tasa fijada o en espera.\n\n" +
                        "⚡ Todos los widgets cuentan con el logotipo oficial de TasaYa y botón de sincronización directa."
                    )
                },
                testTag = "drawer_item_widgets"
            )

            // 9c. Configuración de Notificaciones
            DrawerItem(
                label = "Notificaciones y Alertas",
                sublabel = "Configurar avisos de USDT, BCV y Precios 🔔",
                icon = Icons.Outlined.Notifications,
                selected = false,
                isDark = isDark,
                onClick = onOpenNotificationsSettings,
                testTag = "drawer_item_notifications"
            )

            // 10. Refrescar Inteligente
            DrawerItem(
                label = "Actualizar Tasas Ahora",
                sublabel = "Sincronizar fuentes oficiales",
                icon = Icons.Filled.Refresh,
                selected = false,
                isDark = isDark,
                onClick = onRefreshRates,
                testTag = "drawer_item_refresh"
            )

            // Like every row after the route-bound group, this passes selected = false, so opening
            // the tutorial never highlights it here.
            DrawerItem(
                label = "Tutorial & Guía de Inicio",
                sublabel = "Aprende a usar TasaYa paso a paso 🎓",
                icon = Icons.Outlined.School,
                selected = false,
                isDark = isDark,
                onClick = onOpenTutorial,
                testTag = "drawer_item_tutorial"
            )

            // The sublabel is a literal string, so it does not change with the build and must be
            // edited by hand.
            DrawerItem(
                label = "Acerca de TasaYa",
                sublabel = "Versión 3.0.0 Liquid Glass Pro • Mateo Rivas",
                icon = Icons.Outlined.Info,
                selected = false,
                isDark = isDark,
                onClick = onOpenAbout,
                testTag = "drawer_item_about"
            )

            // A fixed 20 dp gap keeps the last row from touching the bottom of the scrolling
            // content.
            Spacer(modifier = Modifier.height(20.dp))
            // This Spacer has no size of its own, so its height equals the bottom navigation bar
            // inset, or zero when there is none. It lets the last row scroll clear of the system
            // navigation bar instead of staying under it.
            Spacer(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}

/**
 * Draws the top block of the drawer. Only the bottom corners are rounded, so the block reads as
 * attached to the top edge. statusBarsPadding comes after liquidGlass, so the styled background
 * extends up behind the status bar while the logo and text start below it. Swapping the two
 * modifiers would leave an unstyled strip at the top.
 */
@Composable
private fun DrawerHeader(isDark: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                isDark = isDark,
                glowTint = Color(0xFFF59E0B),
                backgroundAlpha = if (isDark) 0.85f else 0.95f,
                elevation = 4.dp
            )
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 20.dp)
    ) {
        Column {
            // The logo and the title column sit side by side and are centered on each other
            // vertically. The 14 dp spacer separates them.
            Row(verticalAlignment = Alignment.CenterVertically) {
                TasaYaAppLogo(size = 52.dp)
                Spacer(modifier = Modifier.width(14.dp))
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // FontWeight.Black at 23 sp with extra letter spacing makes this the
                        // largest text in the drawer. Its color follows onSurface, so it flips
                        // with the theme.
                        Text(
                            text = "TasaYa",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontWeight = FontWeight.Black,
                                fontSize = 23.sp,
                                letterSpacing = 0.5.sp
                            ),
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = "🇻🇪", fontSize = 16.sp)
                    }
                    // The subtitle uses the primary color rather than onSurface, so it follows the
                    // theme's accent.
                    Text(
                        text = "Liquid Glass Edition",
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.5.sp
                        ),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            // This gap separates the title row from the status pill below.
            Spacer(modifier = Modifier.height(14.dp))

            // Live status pill
            Box(
                modifier = Modifier
                    .liquidGlass(
                        shape = RoundedCornerShape(20.dp),
                        isDark = isDark,
                        glowTint = Color(0xFF10B981),
                        backgroundAlpha = 0.60f,
                        elevation = 1.dp
                    )
                    .padding(horizontal = 12.dp, vertical = 5.dp)
            ) {
                // Neither the dot nor the text depends on any parameter; isDark only switches the
                // text color. The pill shows the same wording every time the drawer is composed.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The size is set first, then clip(CircleShape), then background, so the fill
                    // is drawn only inside the clip. The result is an 8 dp round dot.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF10B981))
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    Text(
                        text = "Servicio Activo • DolarApi & Binance P2P",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp
                        ),
                        color = if (isDark) Color(0xFF6EE7B7) else Color(0xFF065F46)
                    )
                }
            }
        }
    }
}

/**
 * Draws a group label in the primary color with 20 dp side padding. The text is shown exactly as
 * passed, so callers supply it already in capitals.
 */
@Composable
private fun DrawerSectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize = 10.5.sp,
            letterSpacing = 1.2.sp
        ),
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
    )
}

/**
 * Draws one tappable row with an icon, a label and a sublabel. The selected flag controls the
 * glass background, the icon tint, the label color and the label weight together. isDark only
 * reaches liquidGlass, so an unselected row has the same colors in both themes apart from what
 * MaterialTheme supplies.
 */
@Composable
private fun DrawerItem(
    label: String,
    sublabel: String,
    icon: ImageVector,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // The order of the modifiers matters. The outer 12/3 dp padding sits outside the tap area.
    // then() adds the glass only when the row is selected and leaves the chain unchanged
    // otherwise. The clip after it rounds the ripple to 14 dp in both states. clickable comes
    // before the inner padding, so the padding is part of the tap area. The test tag is applied
    // last.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .then(
                if (selected) Modifier.liquidGlass(
                    shape = RoundedCornerShape(14.dp),
                    isDark = isDark,
                    glowTint = MaterialTheme.colorScheme.primary,
                    backgroundAlpha = if (isDark) 0.75f else 0.90f,
                    elevation = 3.dp
                ) else Modifier
            )
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag(testTag)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because clickable merges its children's semantics. Screen
            // readers announce the label and sublabel texts rather than the icon.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(22.dp)
            )
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) gives the two text lines all the width left after the 22 dp icon and the
            // 14 dp spacer. Long sublabels wrap inside the row.
            Column(modifier = Modifier.weight(1f)) {
                // When selected, the label becomes ExtraBold and takes the primary color;
                // otherwise it is Medium in onSurface. Both follow the same flag, so they always
                // change together.
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium
                    ),
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
                // The sublabel style does not depend on selected; it is always 11 sp in
                // onSurfaceVariant.
                Text(
                    text = sublabel,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws one of the three theme buttons. The caller's modifier comes first in the chain, so the
 * weight from the parent Row applies before the fixed 38 dp height.
 */
@Composable
private fun ThemeOptionChip(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier
) {
    // A selected chip gets the glass styling. An unselected chip is clipped and outlined with a 1
    // dp border in outlineVariant at 40% alpha, all in the same 10 dp corner shape. clickable
    // follows then(), so the whole chip, in either state, is the tap area. contentAlignment
    // centers the label in the 38 dp height.
    Box(
        modifier = modifier
            .height(38.dp)
            .then(
                if (selected) Modifier.liquidGlass(
                    shape = RoundedCornerShape(10.dp),
                    isDark = isDark,
                    glowTint = MaterialTheme.colorScheme.primary,
                    backgroundAlpha = if (isDark) 0.85f else 0.95f,
                    elevation = 2.dp
                ) else Modifier.clip(RoundedCornerShape(10.dp)).border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                    shape = RoundedCornerShape(10.dp)
                )
            )
            .clickable(onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        // As in DrawerItem, selected switches both the weight (Bold or Medium) and the color
        // (primary or onSurfaceVariant), so the active chip stands out even without the glass.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                fontSize = 11.5.sp
            ),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
