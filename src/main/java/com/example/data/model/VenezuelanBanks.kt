/*
 * Single shared catalogue of 25 Venezuelan banks, each with its four-digit code, full legal name
 * and short name. Entries run in ascending code order, except the catch-all "0000" entry for other
 * and international methods, which is placed last. Codes are unique in this list, so a lookup by
 * code finds at most one bank.
 */
package com.example.data.model

object VenezuelanBanks {
    /**
     * listOf yields a read-only list, built once when the object is first used, and callers see
     * entries in exactly this order; inserting a new bank by code ahead of the "0000" entry keeps
     * the catch-all at the end.
     */
    val list = listOf(
        VenezuelanBank("0102", "Banco de Venezuela, S.A. Banco Universal", "BDV / Venezuela"),
        VenezuelanBank("0104", "Venezolano de Crédito, S.A. Banco Universal", "Venezolano de Crédito"),
        VenezuelanBank("0105", "Banco Mercantil, C.A. Banco Universal", "Mercantil"),
        VenezuelanBank("0108", "BBVA Banco Provincial, S.A. Banco Universal", "Provincial"),
        VenezuelanBank("0114", "Bancaribe C.A. Banco Universal", "Bancaribe"),
        VenezuelanBank("0115", "Banco Exterior C.A. Banco Universal", "Exterior"),
        VenezuelanBank("0128", "Banco Caroní C.A. Banco Universal", "Caroní"),
        VenezuelanBank("0134", "Banesco Banco Universal C.A.", "Banesco"),
        VenezuelanBank("0137", "Banco Sofitasa Banco Universal, C.A.", "Sofitasa"),
        VenezuelanBank("0138", "Banco Plaza, C.A. Banco Universal", "Banco Plaza"),
        VenezuelanBank("0151", "BNC Banco Nacional de Crédito, C.A. Banco Universal", "BNC"),
        VenezuelanBank("0156", "100% Banco, Banco Universal C.A.", "100% Banco"),
        VenezuelanBank("0157", "Delsur Banco Universal C.A.", "DelSur"),
        VenezuelanBank("0163", "Banco del Tesoro, C.A. Banco Universal", "Banco del Tesoro"),
        VenezuelanBank("0166", "Banco Agrícola de Venezuela, C.A. Banco Universal", "Banco Agrícola"),
        VenezuelanBank("0168", "Bancrecer, S.A. Banco Microfinanciero", "Bancrecer"),
        VenezuelanBank("0169", "Mi Banco, Banco Microfinanciero C.A.", "Mi Banco"),
        VenezuelanBank("0171", "Banco Activo, C.A. Banco Universal", "Banco Activo"),
        VenezuelanBank("0172", "Bancamiga Banco Universal, C.A.", "Bancamiga"),
        VenezuelanBank("0173", "Banco de la Fuerza Armada Nacional Bolivariana (BANFANB)", "BANFANB"),
        VenezuelanBank("0174", "Banplus Banco Universal, C.A.", "Banplus"),
        VenezuelanBank("0175", "Banco Bicentenario del Pueblo, Banco Universal C.A.", "Bicentenario"),
        VenezuelanBank("0177", "Banco de la Microempresa C.A.", "Bangente"),
        VenezuelanBank("0191", "BNC (ex Banco Occidental de Descuento BOD)", "BOD / BNC"),
        VenezuelanBank("0000", "Otro / Métodos Internacionales (Zelle, Zinli, Paypal)", "Internacional")
    )
}
