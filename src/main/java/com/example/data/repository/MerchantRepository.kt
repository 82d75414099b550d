/*
 * Keeps a merchant directory that merges a fixed built-in list with user-added merchants and a set
 * of favorite ids, all stored in one private SharedPreferences file. Favorites are kept as a
 * string set of merchant ids, and custom merchants are kept as one JSON array string. Every write
 * first reads the current stored value, changes it in memory and writes the whole value back.
 * getAllMerchants is the read path for display: it loads both stored values, marks favorites on a
 * copy of each merchant and sorts the result.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences

import com.example.data.model.AcceptedPayment
import com.example.data.model.Merchant
import com.example.data.model.MerchantCategory

import org.json.JSONArray
import org.json.JSONObject

/**
 * A stateless singleton: it holds no cached copy of the stored data, so each call reads
 * SharedPreferences again and sees the latest write.
 */
object MerchantRepository {
    /**
     * The file name and the two keys below must stay the same across releases, or favorites and
     * custom merchants saved earlier will no longer be found.
     */
    private const val PREFS_NAME = "tasaya_merchant_directory_prefs"
    private const val KEY_FAVORITES = "favorite_merchant_ids"
    private const val KEY_CUSTOM_MERCHANTS = "custom_merchants_json"

    // Built-in list of stores, restaurants, and services in Venezuela
    val DEFAULT_MERCHANTS = listOf(
        Merchant(
            id = "farmatodo",
            name = "Farmatodo",
            category = MerchantCategory.PHARMACY,
            description = "Cadena de farmacias, medicinas, higiene, snacks y belleza 24 horas.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            whatsapp = "+584143276286",
            instagram = "@farmatodovzla",
            paymentInstructions = "Acepta Pago Móvil C2P, Cashea en compras a cuotas, tarjeta de débito y divisas en caja."
        ),
        Merchant(
            id = "gama_supermercados",
            name = "Gama Supermercados",
            category = MerchantCategory.SUPERMARKET,
            description = "Supermercado líder en alimentos, víveres frescos y productos importados.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.ZELLE, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Caracas",
            whatsapp = "+584143004262",
            instagram = "@somosgamave",
            paymentInstructions = "Pago Móvil automático en caja, Cashea en sucursales seleccionadas y Zelle para pedidos en línea."
        ),
        Merchant(
            id = "traki",
            name = "Traki",
            category = MerchantCategory.RETAIL,
            description = "Tiendas por departamento: ropa, calzado, juguetería, electrohogar y decoración.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.BINANCE_USDT, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            whatsapp = "+584241000000",
            instagram = "@trakienganchate",
            paymentInstructions = "Acepta Cashea, Criptomonedas Binance Pay, Pago Móvil y efectivo divisa al cambio oficial."
        ),
        Merchant(
            id = "daka",
            name = "Tiendas Daka",
            category = MerchantCategory.TECH,
            description = "Línea blanca, electrodomésticos, televisores, aires y sonido para el hogar.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.ZELLE, AcceptedPayment.BINANCE_USDT, AcceptedPayment.CASH_USD),
            city = "Nacional",
            whatsapp = "+584123252000",
            instagram = "@tiendasdaka",
            paymentInstructions = "Cashea hasta en 3 y 6 cuotas, Zelle para compras corporativas y Binance USDT en caja."
        ),
        Merchant(
            id = "multimax",
            name = "MultiMax Store",
            category = MerchantCategory.TECH,
            description = "Smartphones, laptops, electrodomésticos y tecnología multimarca.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.ZELLE, AcceptedPayment.BINANCE_USDT, AcceptedPayment.PUNTO_VENTA),
            city = "Nacional",
            whatsapp = "+584148000000",
            instagram = "@multimax_store",
            paymentInstructions = "Cashea habilitado, Zelle verificado en caja, Binance Pay USDT y Pago Móvil interbancario."
        ),
        Merchant(
            id = "pedidosya",
            name = "PedidosYa",
            category = MerchantCategory.SERVICES,
            description = "Delivery rápido de restaurantes, farmacias, bebidas y supermercados.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.BINANCE_USDT, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            instagram = "@pedidosya.vzla",
            paymentInstructions = "Pago Móvil integrado en app, Binance Pay USDT directo en checkout y efectivo al repartidor."
        ),
        Merchant(
            id = "locatel",
            name = "Locatel",
            category = MerchantCategory.PHARMACY,
            description = "Salud integral, farmacia, alquiler de equipos médicos y óptica.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            whatsapp = "+584125622835",
            instagram = "@locatelvzla",
            paymentInstructions = "Cashea en medicinas seleccionadas y óptica, Pago Móvil B2B y punto de venta multimoneda."
        ),
        Merchant(
            id = "epa",
            name = "EPA Ferretería & Construcción",
            category = MerchantCategory.RETAIL,
            description = "Ferretería, materiales de construcción, pintura, jardinería e iluminación.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.ZELLE, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            whatsapp = "+584143720000",
            instagram = "@ferreteriaepave",
            paymentInstructions = "Cashea nivel 1 a 3, Zelle vía factura proforma, Pago Móvil inmediato en caja."
        ),
        Merchant(
            id = "arturos",
            name = "Arturo's",
            category = MerchantCategory.RESTAURANT,
            description = "Pollo frito tradicional, combos familiares, postres y helados.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.BINANCE_USDT, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            instagram = "@arturosdeverdad",
            paymentInstructions = "Acepta Cashea en combos seleccionados, Binance Pay en caja y Pago Móvil instantáneo."
        ),
        Merchant(
            id = "plazas",
            name = "Automercados Plaza's",
            category = MerchantCategory.SUPERMARKET,
            description = "Productos gourmet, charcutería fina, panadería artesanal y carnes premium.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.ZELLE, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Caracas / Valencia",
            instagram = "@elplazas",
            paymentInstructions = "Zelle en pedidos web, Cashea en sucursales, Pago Móvil en todas las cajas registradoras."
        ),
        Merchant(
            id = "zoom_envios",
            name = "ZOOM Envíos y Casillero",
            category = MerchantCategory.SERVICES,
            description = "Envíos nacionales, casillero internacional de compras en USA y remesas.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.ZELLE, AcceptedPayment.PAYPAL, AcceptedPayment.PUNTO_VENTA),
            city = "Nacional",
            whatsapp = "+584143769666",
            instagram = "@zoom_ve",
            paymentInstructions = "Pago Móvil C2P y Zelle disponible para cancelar fletes y nacionalización de paquetes."
        ),
        Merchant(
            id = "mangobajito",
            name = "Mango Bajito",
            category = MerchantCategory.RETAIL,
            description = "Artículos para el hogar, cocina, piñatería, ferretería ligera y papelería económica.",
            acceptedPayments = listOf(AcceptedPayment.PAGO_MOVIL, AcceptedPayment.CASHEA, AcceptedPayment.PUNTO_VENTA, AcceptedPayment.CASH_USD),
            city = "Nacional",
            instagram = "@mangobajitove",
            paymentInstructions = "Cashea en todas las tiendas del país, Pago Móvil rápido y efectivo exacto."
        )
    )

    /**
     * Each method that reads or writes calls this, so all of them share the same preferences file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns an empty set when nothing has been saved yet, so callers never have to handle null.
     */
    fun getFavoriteIds(context: Context): Set<String> {
        val prefs = getPrefs(context)
        return prefs.getStringSet(KEY_FAVORITES, emptySet<String>()) ?: emptySet()
    }

    /**
     * Adds the id if it is missing and removes it if present, then returns the new state. For
     * example, the first call with "traki" returns true and the second returns false. The id is
     * not checked against any merchant list, so unknown ids are stored as well.
     */
    fun toggleFavorite(context: Context, merchantId: String): Boolean {
        val prefs = getPrefs(context)
        // The set is copied with toMutableSet before it is edited, because SharedPreferences does
        // not allow the instance returned by getStringSet to be modified in place.
        val currentFavorites = prefs.getStringSet(KEY_FAVORITES, emptySet<String>())?.toMutableSet() ?: mutableSetOf<String>()
        val isNowFavorite = if (currentFavorites.contains(merchantId)) {
            currentFavorites.remove(merchantId)
            false
        } else {
            currentFavorites.add(merchantId)
            true
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call already sees the new set.
        prefs.edit().putStringSet(KEY_FAVORITES, currentFavorites).apply()
        return isNowFavorite
    }

    /**
     * Rebuilds Merchant objects from the stored JSON array, with a default for every optional
     * field. One try block wraps the whole loop, so an entry that fails to parse stops the loop
     * and drops every entry after it. With three entries where the second lacks "name", only the
     * first is returned. All results are marked custom and not favorite; getAllMerchants sets the
     * favorite flag later.
     */
    fun getCustomMerchants(context: Context): List<Merchant> {
        val prefs = getPrefs(context)
        val jsonStr = prefs.getString(KEY_CUSTOM_MERCHANTS, null) ?: return emptyList()
        val list = mutableListOf<Merchant>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val catName = obj.optString("category", "RETAIL")
                // valueOf throws for any name that is not a MerchantCategory constant, so an
                // unknown or renamed category becomes RETAIL rather than dropping the merchant.
                val category = try { MerchantCategory.valueOf(catName) } catch(e: Exception) { MerchantCategory.RETAIL }
                
                val paymentsArray = obj.optJSONArray("acceptedPayments")
                val payments = mutableListOf<AcceptedPayment>()
                if (paymentsArray != null) {
                    for (j in 0 until paymentsArray.length()) {
                        // Each payment name is checked on its own, so one unknown name is skipped
                        // and the other names in the array are still kept.
                        try {
                            payments.add(AcceptedPayment.valueOf(paymentsArray.getString(j)))
                        } catch (e: Exception) {}
                    }
                }
                // A merchant always ends up with at least one payment method. For example,
                // ["UNKNOWN"] or a missing array both become [PAGO_MOVIL].
                if (payments.isEmpty()) {
                    payments.add(AcceptedPayment.PAGO_MOVIL)
                }

                // getString throws when "id" or "name" is missing, and the outer catch then ends
                // parsing for this entry and every entry after it.
                list.add(Merchant(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    category = category,
                    description = obj.optString("description", ""),
                    acceptedPayments = payments,
                    city = obj.optString("city", "Nacional"),
                    whatsapp = obj.optString("whatsapp", ""),
                    instagram = obj.optString("instagram", ""),
                    paymentInstructions = obj.optString("paymentInstructions", ""),
                    isCustom = true,
                    isFavorite = false
                ))
            }
        } catch (e: Exception) {
            // Errors are only logged, so the caller receives the partial list without knowing
            // parsing failed.
            e.printStackTrace()
        }
        return list
    }

    /**
     * Upserts by id. An existing entry is replaced in its current position, and a new one is put
     * at the front of the stored list. isCustom is forced to true so the stored copy matches what
     * getCustomMerchants returns. Because the list is read first, any entries that fail to parse
     * are lost once the list is written back.
     */
    fun saveCustomMerchant(context: Context, merchant: Merchant) {
        val currentList = getCustomMerchants(context).toMutableList()
        val existingIndex = currentList.indexOfFirst { it.id == merchant.id }
        if (existingIndex >= 0) {
            currentList[existingIndex] = merchant.copy(isCustom = true)
        } else {
            currentList.add(0, merchant.copy(isCustom = true))
        }
        saveCustomMerchantsList(context, currentList)
    }

    /**
     * Deleting an id that is not stored rewrites the same list unchanged. Built-in merchants live
     * only in DEFAULT_MERCHANTS, so they cannot be removed this way.
     */
    fun deleteCustomMerchant(context: Context, merchantId: String) {
        val currentList = getCustomMerchants(context).filter { it.id != merchantId }
        saveCustomMerchantsList(context, currentList)
    }

    /**
     * The keys written here must match the keys read in getCustomMerchants. isCustom and
     * isFavorite are not stored, because the reader sets the first and getAllMerchants works out
     * the second from the favorite ids.
     */
    private fun saveCustomMerchantsList(context: Context, list: List<Merchant>) {
        val prefs = getPrefs(context)
        val jsonArray = JSONArray()
        for (m in list) {
            val obj = JSONObject().apply {
                put("id", m.id)
                put("name", m.name)
                put("category", m.category.name)
                put("description", m.description)
                put("city", m.city)
                put("whatsapp", m.whatsapp)
                put("instagram", m.instagram)
                put("paymentInstructions", m.paymentInstructions)
                val array = JSONArray()
                // Payments are stored by enum constant name, which AcceptedPayment.valueOf turns
                // back into the constant when the list is read.
                m.acceptedPayments.forEach { array.put(it.name) }
                put("acceptedPayments", array)
            }
            jsonArray.put(obj)
        }
        // The whole array is written again on every save or delete, so storage cost grows with the
        // number of custom merchants.
        prefs.edit().putString(KEY_CUSTOM_MERCHANTS, jsonArray.toString()).apply()
    }

    /**
     * Reads favorites and custom merchants once per call, then returns a new list with isFavorite
     * set from the stored id set.
     */
    fun getAllMerchants(context: Context): List<Merchant> {
        val favoriteIds = getFavoriteIds(context)
        val customMerchants = getCustomMerchants(context)
        
        // Combine custom items (first) with default items, map their favorite status
        val all = (customMerchants + DEFAULT_MERCHANTS).map { m ->
            m.copy(isFavorite = favoriteIds.contains(m.id))
        }
        
        // Sort: Favorites first, then alphabetically
        return all.sortedWith(compareByDescending<Merchant> { it.isFavorite }.thenBy { it.name })
    }
}
