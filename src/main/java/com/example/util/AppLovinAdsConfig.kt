package com.example.util

/**
 * Configuración de Unity Ads para TasaYa.
 */
object AppLovinAdsConfig {
    // Parámetros de monetización para Unity Ads.
    // Identificador de tu proyecto en Unity.
    const val UNITY_GAME_ID = "YOUR_UNITY_GAME_ID"
    
    // Ubicaciones exactas de tus anuncios.
    const val UNITY_BANNER_PLACEMENT = "Banner_Android"
    /**
     * Placement IDs must match placements configured for this game in Unity Ads.
     */
    const val UNITY_REWARDED_PLACEMENT = "Rewarded_Android"
}
