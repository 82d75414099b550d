/*
 * Turns one QuoteReceiptData into two shareable forms: a plain-text quote whose segments are
 * wrapped in asterisks and underscores, and a 1080-pixel-wide PNG card. Both forms lay out the
 * same sections in the same order: header, date, optional client and concept, amount and rate,
 * base subtotal, optional discount and IVA, total, optional payment details, optional note and
 * footer. shareTextQuote sends only the text, while shareImageQuote renders the card, writes it to
 * the cache, exposes it through FileProvider and sends the image together with the same text. The
 * object holds no mutable state. The image height is computed before any drawing from the same
 * conditions that later decide which sections are drawn, so those conditions must stay identical.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

object QuoteReceiptGenerator {

    /**
     * Log tag used only by the error path of shareImageQuote.
     */
    private const val TAG = "QuoteReceiptGen"

    // 1. Build formatted share text
    fun buildFormattedText(data: QuoteReceiptData): String {
        // Each optional line is added only when its source field is non-blank, so empty inputs
        // simply drop the row and leave no empty label.
        val sb = StringBuilder()
        sb.append("🧾 *COTIZACIÓN / COMPROBANTE - TASAYA*\n")
        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
        sb.append("🔖 *N°:* #${data.receiptId}\n")
        sb.append("📅 *Fecha:* ${data.dateStr} - ${data.timeStr}\n")
        // Client and concept are trimmed here, but the bitmap draws them untrimmed.
        if (data.clientName.isNotBlank()) {
            sb.append("👤 *Cliente:* ${data.clientName.trim()}\n")
        }
        if (data.concept.isNotBlank()) {
            sb.append("🏷️ *Concepto:* ${data.concept.trim()}\n")
        }
        sb.append("────────────────────────────\n")

        // The currency code decides below whether every "divisa" equivalent is printed. When the
        // code equals "VES", only the Bs. figures appear.
        val srcCode = data.sourceCurrency.code
        val srcSymbol = data.sourceCurrency.symbol

        sb.append("${data.sourceCurrency.flag} *Monto en Divisa:* $srcSymbol ${NumberFormatUtil.formatNumber(data.sourceAmount)} $srcCode\n")
        // The rate goes through formatBankingAmount, while source amounts use formatNumber and
        // percentages use formatFlexible. Keep the same formatter per field in both the text and
        // the image.
        sb.append("📊 *Tasa Aplicada:* Bs. ${NumberFormatUtil.formatBankingAmount(data.rateApplied)} / $srcCode (${data.rateTypeLabel})\n")
        if (data.valueDate.isNotBlank()) {
            sb.append("   └ _${data.valueDate}_\n")
        }
        sb.append("🇻🇪 *Subtotal Base en VES:* Bs. ${NumberFormatUtil.formatBankingAmount(data.baseVesAmount)}\n")

        // The discount block needs both the flag and a strictly positive VES amount. An enabled
        // discount of 0 is therefore hidden. generateReceiptBitmap repeats this exact test for
        // hasDiscount.
        if (data.includeDiscount && data.discountAmountVes > 0) {
            sb.append("🏷️ *Descuento (${NumberFormatUtil.formatFlexible(data.discountPercent)}%):* -Bs. ${NumberFormatUtil.formatBankingAmount(data.discountAmountVes)}")
            if (srcCode != "VES") {
                sb.append(" (-$srcSymbol ${NumberFormatUtil.formatNumber(data.discountAmountDivisa)})")
            }
            sb.append("\n")
            sb.append("📋 *Subtotal c/ Descuento:* Bs. ${NumberFormatUtil.formatBankingAmount(data.subtotalAfterDiscountVes)}")
            if (srcCode != "VES") {
                sb.append(" ($srcSymbol ${NumberFormatUtil.formatNumber(data.subtotalAfterDiscountDivisa)})")
            }
            sb.append("\n")
        }

        // IVA uses the same two-part test as the discount: the flag is set and ivaAmountVes > 0.
        if (data.includeIva && data.ivaAmountVes > 0) {
            sb.append("🏛️ *IVA (${NumberFormatUtil.formatFlexible(data.ivaPercent)}%):* +Bs. ${NumberFormatUtil.formatBankingAmount(data.ivaAmountVes)}")
            if (srcCode != "VES") {
                sb.append(" (+$srcSymbol ${NumberFormatUtil.formatNumber(data.ivaAmountDivisa)})")
            }
            sb.append("\n")
        }

        sb.append("────────────────────────────\n")
        // The VES total is always printed. The equivalent in the source currency follows only for
        // non-VES sources.
        sb.append("💰 *TOTAL A PAGAR (VES):* Bs. ${NumberFormatUtil.formatBankingAmount(data.finalTotalVes)}\n")
        if (srcCode != "VES") {
            sb.append("💵 *Total Equivalente:* $srcSymbol ${NumberFormatUtil.formatNumber(data.finalTotalDivisa)} $srcCode\n")
        }

        sb.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")

        // Payment method details
        data.paymentMethod?.let { pm ->
            sb.append("💳 *MÉTODO DE PAGO:* ${pm.title}\n")
            // The payment method title is always printed when a method is present. Each detail
            // field below is skipped when blank, and a separator closes the block.
            if (pm.bankName.isNotBlank()) {
                sb.append("🏦 *Banco:* ${pm.bankName}\n")
            }
            if (pm.phoneNumber.isNotBlank()) {
                sb.append("📱 *Teléfono / Pago Móvil:* ${pm.phoneNumber}\n")
            }
            if (pm.idDocument.isNotBlank()) {
                sb.append("🪪 *C.I. / RIF:* ${pm.idDocument}\n")
            }
            if (pm.accountNumber.isNotBlank()) {
                sb.append("🔢 *N° Cuenta / ID:* ${pm.accountNumber}\n")
            }
            if (pm.accountHolder.isNotBlank()) {
                sb.append("👤 *Titular:* ${pm.accountHolder}\n")
            }
            if (pm.emailOrNote.isNotBlank()) {
                sb.append("📝 *Info / Email:* ${pm.emailOrNote}\n")
            }
            sb.append("────────────────────────────\n")
        }

        // The note is trimmed and gets its own closing separator only when it is present.
        if (data.additionalNote.isNotBlank()) {
            sb.append("📌 *Nota adicional:* ${data.additionalNote.trim()}\n")
            sb.append("────────────────────────────\n")
        }

        sb.append("Cotizado con *TasaYa Venezuela* 🇻🇪\n")
        // The last line has no trailing newline, so the returned text ends without a line break.
        sb.append("Tasas oficiales y calculadora en tiempo real.")

        return sb.toString()
    }

    // 2. Generate dynamic and beautiful image receipt card
    fun generateReceiptBitmap(data: QuoteReceiptData, isDarkTheme: Boolean = true): Bitmap {
        // The width is fixed at 1080 and does not depend on the device. Every x coordinate below
        // is an absolute pixel position within this width.
        val width = 1080
        
        // Calculate dynamic height based on content details
        val hasDiscount = data.includeDiscount && data.discountAmountVes > 0
        val hasIva = data.includeIva && data.ivaAmountVes > 0
        val hasPm = data.paymentMethod != null
        val hasNote = data.additionalNote.isNotBlank()
        val hasClient = data.clientName.isNotBlank()
        val hasConcept = data.concept.isNotBlank()

        // Extra pixels reserved per optional section. Each reserve is at least the vertical
        // advance that section makes when drawn. For example, the discount draws 50 + 52 = 102
        // inside its 120, and IVA advances 52 inside its 60.
        var extraHeight = 0
        if (hasClient) extraHeight += 50
        if (hasConcept) extraHeight += 50
        if (hasDiscount) extraHeight += 120
        if (hasIva) extraHeight += 60
        // A payment block with all six fields advances 45 + 45 + 6×38 + 10 = 328, which fits
        // inside the 380 reserved here.
        if (hasPm) extraHeight += 380 // height of payment details card
        if (hasNote) extraHeight += 100

        val baseHeight = 1580 // base height for header, standard body, and footer
        // Example: client, discount and payment method present gives 1580 + 50 + 120 + 380 = 2130
        // pixels tall.
        val height = baseHeight + extraHeight

        // ARGB_8888 uses 4 bytes per pixel, so the minimum 1080×1580 card is about 6.8 MB in
        // memory (1080 × 1580 × 4 = 6,825,600 bytes).
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background paint
        val bgPaint = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#0B132B") else android.graphics.Color.parseColor("#F1F5F9")
        }
        // The whole bitmap is filled first so the areas outside the rounded card corners show the
        // theme background and are not left transparent.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // Outer card
        val cardMargin = 40f
        val cardLeft = cardMargin
        // The card spans x 40–1040, with a top at 60 and a bottom at height − 60. The extra 20 px
        // pads above and below.
        val cardTop = cardMargin + 20f
        val cardRight = width - cardMargin
        val cardBottom = height - cardMargin - 20f

        val cardRect = RectF(cardLeft, cardTop, cardRight, cardBottom)
        val cardPaint = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#152238") else android.graphics.Color.parseColor("#FFFFFF")
        }
        // The fill and the stroke use the same rect and the same 32 px radius. The stroke is drawn
        // second so the border sits on top of the fill edge.
        canvas.drawRoundRect(cardRect, 32f, 32f, cardPaint)

        // Stroke border
        val borderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = if (isDarkTheme) android.graphics.Color.parseColor("#2A3D5A") else android.graphics.Color.parseColor("#CBD5E1")
        }
        canvas.drawRoundRect(cardRect, 32f, 32f, borderPaint)

        // --- 1. DRAW HEADER ---
        val headerHeight = 220f
        // The header band covers the top 220 px of the card, from y 60 to 280.
        val headerRect = RectF(cardLeft, cardTop, cardRight, cardTop + headerHeight)
        // The gradient runs diagonally across the header from top-left to bottom-right. With null
        // positions the three colors are spaced evenly, and CLAMP holds the end colors beyond the
        // gradient line. The header looks the same in both themes.
        val headerPaint = Paint().apply {
            isAntiAlias = true
            // Beautiful blue gradient header
            shader = LinearGradient(
                cardLeft, cardTop, cardRight, cardTop + headerHeight,
                intArrayOf(
                    android.graphics.Color.parseColor("#0284C7"),
                    android.graphics.Color.parseColor("#0369A1"),
                    android.graphics.Color.parseColor("#075985") // deep navy blue
                ),
                null,
                Shader.TileMode.CLAMP
            )
        }
        val headerPath = Path().apply {
            // The eight radii are x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners. Only the top corners are rounded, at the card's 32 px, so the
            // header follows the card outline and meets the body with a straight edge.
            addRoundRect(headerRect, floatArrayOf(32f, 32f, 32f, 32f, 0f, 0f, 0f, 0f), Path.Direction.CW)
        }
        canvas.drawPath(headerPath, headerPaint)

        // Brand name
        val headerTitlePaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            textSize = 52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.LEFT
        }
        // drawText takes the baseline as y, so the title's baseline sits 85 px below the card top,
        // at y 145.
        canvas.drawText("TasaYa Venezuela 🇻🇪", cardLeft + 50f, cardTop + 85f, headerTitlePaint)

        val headerSubPaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.parseColor("#BAE6FD")
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.LEFT
        }
        canvas.drawText("Comprobante de Cotización Oficial", cardLeft + 50f, cardTop + 135f, headerSubPaint)

        // Draw cool Ticket ID box on the right of the header
        val pillPaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.parseColor("#034E7B")
        }
        // The pill spans x 760–1000 and y 110–190 on the right side of the header, clear of the
        // left-aligned title that starts at x 90.
        val pillRect = RectF(cardRight - 280f, cardTop + 50f, cardRight - 40f, cardTop + 130f)
        canvas.drawRoundRect(pillRect, 20f, 20f, pillPaint)

        val pillTextPaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            textSize = 26f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Text is centered horizontally by Align.CENTER. Adding 9 px to centerY moves the 26 px
        // text's baseline down so the glyphs sit roughly in the vertical middle.
        canvas.drawText("#${data.receiptId}", pillRect.centerX(), pillRect.centerY() + 9f, pillTextPaint)

        // --- 2. DRAW METADATA ---
        var curY = cardTop + headerHeight + 55f
        
        // Body layout starts at curY = 60 + 220 + 55 = 335. Each drawn row then advances curY by a
        // fixed step, so the sections stack in the order they are drawn.
        val textPrimaryColor = if (isDarkTheme) android.graphics.Color.parseColor("#F8FAFC") else android.graphics.Color.parseColor("#0F172A")
        val textSecondaryColor = if (isDarkTheme) android.graphics.Color.parseColor("#94A3B8") else android.graphics.Color.parseColor("#64748B")

        val metaLabelPaint = Paint().apply {
            isAntiAlias = true
            color = textSecondaryColor
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val metaValPaint = Paint().apply {
            isAntiAlias = true
            color = textPrimaryColor
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Metadata labels sit at x 90 and their values at x 290. Each value is drawn as one
        // unwrapped line.
        canvas.drawText("Fecha y Hora:", cardLeft + 50f, curY, metaLabelPaint)
        canvas.drawText("${data.dateStr} • ${data.timeStr}", cardLeft + 250f, curY, metaValPaint)
        curY += 50f

        // The test is on blank text, but the untrimmed name is drawn.
        if (hasClient) {
            canvas.drawText("Cliente:", cardLeft + 50f, curY, metaLabelPaint)
            canvas.drawText(data.clientName, cardLeft + 250f, curY, metaValPaint)
            curY += 50f
        }

        if (hasConcept) {
            canvas.drawText("Concepto:", cardLeft + 50f, curY, metaLabelPaint)
            canvas.drawText(data.concept, cardLeft + 250f, curY, metaValPaint)
            curY += 50f
        }

        // 15 px of padding, then the dashed separator, then 55 px before the first calculation
        // row.
        curY += 15f
        // Separator Dashed line
        drawDashedLine(canvas, cardLeft + 40f, curY, cardRight - 40f, curY, textSecondaryColor)
        curY += 55f

        // --- 3. DRAW CALCULATION DETAILS ---
        val srcCode = data.sourceCurrency.code
        val srcSymbol = data.sourceCurrency.symbol

        // Row 1: Source Amount
        val rightValPaint = Paint().apply {
            isAntiAlias = true
            color = textPrimaryColor
            textSize = 33f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }

        canvas.drawText("Monto en Divisa:", cardLeft + 50f, curY, metaLabelPaint)
        canvas.drawText("$srcSymbol ${NumberFormatUtil.formatNumber(data.sourceAmount)} $srcCode", cardRight - 50f, curY, rightValPaint)
        curY += 52f

        // Row 2: Rate Applied
        canvas.drawText("Tasa (${data.rateTypeLabel}):", cardLeft + 50f, curY, metaLabelPaint)
        val rateValPaint = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#38BDF8") else android.graphics.Color.parseColor("#0284C7") // accent blue
            textSize = 33f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }
        canvas.drawText("Bs. ${NumberFormatUtil.formatBankingAmount(data.rateApplied)}", cardRight - 50f, curY, rateValPaint)
        // The rate row advances only 45 px. The optional value-date line then adds 35, and that
        // advance is not part of extraHeight.
        curY += 45f

        if (data.valueDate.isNotBlank()) {
            val dateValPaint = Paint().apply {
                isAntiAlias = true
                color = textSecondaryColor
                textSize = 24f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
                textAlign = Paint.Align.RIGHT
            }
            canvas.drawText(data.valueDate, cardRight - 50f, curY, dateValPaint)
            curY += 35f
        }

        // Row 3: Subtotal in VES
        canvas.drawText("Subtotal Base en VES:", cardLeft + 50f, curY, metaLabelPaint)
        val vesBasePaint = Paint().apply {
            isAntiAlias = true
            color = textPrimaryColor
            textSize = 34f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }
        canvas.drawText("Bs. ${NumberFormatUtil.formatBankingAmount(data.baseVesAmount)}", cardRight - 50f, curY, vesBasePaint)
        curY += 52f

        // Discount
        if (hasDiscount) {
            // No typeface is set, so the discount label uses the default Paint typeface. Both
            // discount paints are red in either theme.
            val discLabelPaint = Paint().apply {
                isAntiAlias = true
                color = android.graphics.Color.parseColor("#EF4444")
                textSize = 28f
            }
            val discValPaint = Paint().apply {
                isAntiAlias = true
                color = android.graphics.Color.parseColor("#EF4444")
                textSize = 30f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }
            // Same VES rule as the text version: the parenthetical equivalent in the source
            // currency is left out when the source is VES.
            val discText = if (srcCode != "VES") {
                "- Bs. ${NumberFormatUtil.formatBankingAmount(data.discountAmountVes)} (-$srcSymbol ${NumberFormatUtil.formatNumber(data.discountAmountDivisa)})"
            } else {
                "- Bs. ${NumberFormatUtil.formatBankingAmount(data.discountAmountVes)}"
            }
            canvas.drawText("Descuento (${NumberFormatUtil.formatFlexible(data.discountPercent)}%):", cardLeft + 50f, curY, discLabelPaint)
            canvas.drawText(discText, cardRight - 50f, curY, discValPaint)
            curY += 50f

            // Subtotal Neto
            canvas.drawText("Subtotal c/ Descuento:", cardLeft + 50f, curY, metaLabelPaint)
            val subNetoText = if (srcCode != "VES") {
                "Bs. ${NumberFormatUtil.formatBankingAmount(data.subtotalAfterDiscountVes)} ($srcSymbol ${NumberFormatUtil.formatNumber(data.subtotalAfterDiscountDivisa)})"
            } else {
                "Bs. ${NumberFormatUtil.formatBankingAmount(data.subtotalAfterDiscountVes)}"
            }
            canvas.drawText(subNetoText, cardRight - 50f, curY, rightValPaint)
            curY += 52f
        }

        // IVA
        if (hasIva) {
            canvas.drawText("IVA (${NumberFormatUtil.formatFlexible(data.ivaPercent)}%):", cardLeft + 50f, curY, metaLabelPaint)
            val ivaText = if (srcCode != "VES") {
                "+ Bs. ${NumberFormatUtil.formatBankingAmount(data.ivaAmountVes)} (+$srcSymbol ${NumberFormatUtil.formatNumber(data.ivaAmountDivisa)})"
            } else {
                "+ Bs. ${NumberFormatUtil.formatBankingAmount(data.ivaAmountVes)}"
            }
            canvas.drawText(ivaText, cardRight - 50f, curY, rightValPaint)
            curY += 52f
        }

        // A 15 px gap, then a fixed 160 px highlighted total box spanning x 80–1000.
        curY += 15f
        // Total VES Box highlighted
        val totalBoxTop = curY
        val totalBoxHeight = 160f
        val totalBoxRect = RectF(cardLeft + 40f, totalBoxTop, cardRight - 40f, totalBoxTop + totalBoxHeight)
        
        val totalBoxBg = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#064E3B") else android.graphics.Color.parseColor("#DCFCE7") // green highlight
        }
        val totalBoxBorder = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
            color = if (isDarkTheme) android.graphics.Color.parseColor("#059669") else android.graphics.Color.parseColor("#86EFAC")
        }
        canvas.drawRoundRect(totalBoxRect, 24f, 24f, totalBoxBg)
        // The box is filled first and stroked second, the same order used for the card border.
        canvas.drawRoundRect(totalBoxRect, 24f, 24f, totalBoxBorder)

        val totalLabelPaint = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#6EE7B7") else android.graphics.Color.parseColor("#065F46")
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Inside the box, the label baseline is 60 px and the amount baseline 125 px below its
        // top, both at x 115.
        canvas.drawText("TOTAL A PAGAR (VES)", totalBoxRect.left + 35f, totalBoxRect.top + 60f, totalLabelPaint)

        val totalAmountPaint = Paint().apply {
            isAntiAlias = true
            color = if (isDarkTheme) android.graphics.Color.parseColor("#34D399") else android.graphics.Color.parseColor("#047857")
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("Bs. ${NumberFormatUtil.formatBankingAmount(data.finalTotalVes)}", totalBoxRect.left + 35f, totalBoxRect.top + 125f, totalAmountPaint)

        // Right side Total Divisa inside box
        if (srcCode != "VES") {
            val totalDivisaPaint = Paint().apply {
                isAntiAlias = true
                color = if (isDarkTheme) android.graphics.Color.parseColor("#A7F3D0") else android.graphics.Color.parseColor("#065F46")
                textSize = 34f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.RIGHT
            }
            // The right-aligned equivalent in the source currency is placed at the box's vertical
            // center plus 12 px. It is drawn only for non-VES sources.
            canvas.drawText("$srcSymbol ${NumberFormatUtil.formatNumber(data.finalTotalDivisa)} $srcCode", totalBoxRect.right - 35f, totalBoxRect.centerY() + 12f, totalDivisaPaint)
        }

        // The next section starts 35 px below the box bottom, whatever the height of the content
        // above it.
        curY = totalBoxTop + totalBoxHeight + 35f

        // --- 4. DRAW PAYMENT BANK DETAILS (IF INCLUDED) ---
        data.paymentMethod?.let { pm ->
            // Section separator line
            drawDashedLine(canvas, cardLeft + 40f, curY, cardRight - 40f, curY, textSecondaryColor)
            // The payment block follows its dashed separator. The title line advances 45 px, and
            // each present field advances 38 px.
            curY += 45f

            val pmTitlePaint = Paint().apply {
                isAntiAlias = true
                color = if (isDarkTheme) android.graphics.Color.parseColor("#38BDF8") else android.graphics.Color.parseColor("#0369A1")
                textSize = 30f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            canvas.drawText("💳 DATOS DE PAGO (${pm.title})", cardLeft + 50f, curY, pmTitlePaint)
            curY += 45f

            val pmTextPaint = Paint().apply {
                isAntiAlias = true
                color = textPrimaryColor
                textSize = 26f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }

            // Fields are drawn in the same order and with the same blank checks as
            // buildFormattedText. The labels differ slightly, for example "Info:" here versus
            // "Info / Email:" there.
            if (pm.bankName.isNotBlank()) {
                canvas.drawText("🏦 Banco: ${pm.bankName}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }
            if (pm.phoneNumber.isNotBlank()) {
                canvas.drawText("📱 Teléfono / Pago Móvil: ${pm.phoneNumber}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }
            if (pm.idDocument.isNotBlank()) {
                canvas.drawText("🪪 C.I. / RIF: ${pm.idDocument}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }
            if (pm.accountNumber.isNotBlank()) {
                canvas.drawText("🔢 N° Cuenta / ID: ${pm.accountNumber}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }
            if (pm.accountHolder.isNotBlank()) {
                canvas.drawText("👤 Titular: ${pm.accountHolder}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }
            if (pm.emailOrNote.isNotBlank()) {
                canvas.drawText("📝 Info: ${pm.emailOrNote}", cardLeft + 50f, curY, pmTextPaint)
                curY += 38f
            }

            // 10 px trailing gap after the payment block.
            curY += 10f
        }

        // --- 5. DRAW NOTE (IF INCLUDED) ---
        if (hasNote) {
            val notePaint = Paint().apply {
                isAntiAlias = true
                color = textSecondaryColor
                textSize = 24f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
            }
            // The note is drawn untrimmed on one italic line. The text version trims it.
            canvas.drawText("Nota: ${data.additionalNote}", cardLeft + 50f, curY, notePaint)
            curY += 40f
        }

        // --- 6. FOOTER ---
        val footerY = cardBottom - 45f
        // The footer baseline is anchored to cardBottom − 45 = height − 105 and centered at x 540.
        // It stays at the card bottom regardless of curY, using the spare height that the reserves
        // leave.
        val footerPaint = Paint().apply {
            isAntiAlias = true
            color = textSecondaryColor
            textSize = 22f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Generado por TasaYa Venezuela • Cotización oficial certificada", width / 2f, footerY, footerPaint)

        return bitmap
    }

    /**
     * Draws a straight dashed stroke with 12 px dashes and 10 px gaps, starting at phase 0. A new
     * Paint is built on each call, and the color is the only thing that varies between calls.
     */
    private fun drawDashedLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        val paint = Paint().apply {
            isAntiAlias = true
            setColor(color)
            strokeWidth = 2f
            style = Paint.Style.STROKE
            pathEffect = android.graphics.DashPathEffect(floatArrayOf(12f, 10f), 0f)
        }
        val path = Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
        }
        canvas.drawPath(path, paint)
    }

    // 3. Share as text through the system chooser
    fun shareTextQuote(context: Context, data: QuoteReceiptData) {
        // Builds the same text that the image share attaches, and sends it as text/plain. The
        // subject carries the receipt id.
        val text = buildFormattedText(data)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Cotización #${data.receiptId} - TasaYa")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in a chooser makes the system show an app picker instead of using a
        // default handler. The launch is done from whatever context the caller passes.
        context.startActivity(Intent.createChooser(intent, "Compartir Cotización"))
    }

    // 4. Save bitmap to cache and share as Image
    fun shareImageQuote(context: Context, data: QuoteReceiptData, isDarkTheme: Boolean) {
        // Rendering, file writing, URI creation and the launch all run inside this try. Any
        // exception is logged and shown as a toast and is never rethrown to the caller.
        try {
            val bitmap = generateReceiptBitmap(data, isDarkTheme)

            // Save bitmap in app's cache
            val cacheDir = File(context.cacheDir, "receipts")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // The file name depends only on receiptId, so sharing the same id again overwrites the
            // earlier PNG in cache/receipts.
            val file = File(cacheDir, "Cotizacion_TasaYa_${data.receiptId}.png")
            // use closes the stream even when compress or flush throws.
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                // For PNG, which is lossless, the quality value 100 is ignored by compress.
                fos.flush()
            }

            // Use FileProvider to get secure content URI
            val uri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            // Full quote text shared alongside the image
            val quoteText = buildFormattedText(data)

            // The authority must match a FileProvider declared in the manifest whose paths include
            // cache/receipts, otherwise getUriForFile throws and the catch below handles it. The
            // intent carries both the image URI and the full quote text. The read-grant flag lets
            // the chosen app open the content URI without file access of its own.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, quoteText)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(Intent.createChooser(intent, "Compartir Tarjeta de Cotización"))
        } catch (e: Exception) {
            // The toast shows the exception's localized message, which may be null.
            Log.e(TAG, "Error generating or sharing receipt image", e)
            Toast.makeText(context, "Error al generar imagen: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}
