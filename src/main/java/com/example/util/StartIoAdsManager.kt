/*
 * Shows Start.io full-screen ads and turns every load or display outcome the listeners report into
 * a callback to the caller. initialize starts the SDK on an IO coroutine and sets the shared
 * isInitialized flag only after init succeeds. Both show methods call it first while the flag is
 * still false, and they do not wait for it. showUsdtUpdateAd loads an automatic ad and ends in
 * onAdFinished on the UI thread, whether the ad is hidden, not displayed, fails to load or throws.
 * showRewardedAdVideo loads a rewarded video and ends in onRewardEarned, falling back to
 * showUsdtUpdateAd when the video cannot be received.
 */
package com.example.util

import android.app.Activity
import android.content.Context
import android.util.Log
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object StartIoAdsManager {
    private const val TAG = "StartIoAdsManager"
    const val APP_ID = "YOUR_STARTIO_APP_ID"

    /**
     * Set to true only from the initialize coroutine, after StartAppSDK.init and disableSplash
     * return without throwing. A failed init leaves it false, so a later call tries again.
     */
    private var isInitialized = false

    /**
     * Inicializa el SDK de Start.io (StartApp) de forma asíncrona en segundo plano.
     */
    fun initialize(context: Context) {
        // Returns early only after a successful init. Until the coroutine sets the flag, repeated
        // calls each launch a new attempt.
        if (isInitialized) return

        // The method returns before init finishes, so callers cannot assume the SDK is ready when
        // it returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                StartAppSDK.init(context.applicationContext, APP_ID, false)
                StartAppAd.disableSplash() // Deshabilitar el splash
                isInitialized = true
                Log.d(TAG, "Start.io SDK inicializado correctamente en background con App ID: $APP_ID")
            } catch (t: Throwable) {
                Log.e(TAG, "Error al inicializar Start.io SDK", t)
            }
        }
    }

    /**
     * Muestra el anuncio clásico (automático) de Start.io.
     * Si no se puede cargar o desplegar, ejecuta onAdFinished() de inmediato.
     */
    fun showUsdtUpdateAd(
        activity: Activity,
        onAdStarted: () -> Unit = {},
        onAdFinished: () -> Unit
    ) {
        // The outer catch covers failures in initialize, the StartAppAd constructor and loadAd
        // itself, so the caller still gets onAdFinished.
        try {
            if (!isInitialized) {
                // Starts init in the background without waiting; the load below runs right away.
                initialize(activity)
            }

            val startAppAd = StartAppAd(activity)
            // The listener fires later, and each outcome handled below ends with onAdFinished.
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, object : AdEventListener {
                override fun onReceiveAd(ad: Ad) {
                    Log.d(TAG, "Anuncio de Start.io recibido con éxito.")
                    try {
                        startAppAd.showAd(object : AdDisplayListener {
                            override fun adHidden(ad: Ad) {
                                Log.d(TAG, "Anuncio Start.io cerrado.")
                                // Posted with runOnUiThread, so callers can touch UI from
                                // onAdFinished whatever thread the listener runs on.
                                activity.runOnUiThread { onAdFinished() }
                            }

                            override fun adDisplayed(ad: Ad) {
                                Log.d(TAG, "Anuncio Start.io mostrado.")
                                activity.runOnUiThread { onAdStarted() }
                            }

                            // Clicks are only logged; completion is signalled by adHidden or
                            // adNotDisplayed.
                            override fun adClicked(ad: Ad) {
                                Log.d(TAG, "Click en anuncio Start.io.")
                            }

                            override fun adNotDisplayed(ad: Ad) {
                                Log.w(TAG, "No se pudo desplegar el anuncio Start.io.")
                                // A received ad that could not be shown still ends the flow, so
                                // the caller is not left waiting.
                                activity.runOnUiThread { onAdFinished() }
                            }
                        })
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error al mostrar anuncio Start.io", t)
                        activity.runOnUiThread { onAdFinished() }
                    }
                }

                override fun onFailedToReceiveAd(ad: Ad?) {
                    // ad may be null here, so the error message is read with a safe call and can
                    // log as null.
                    Log.w(TAG, "Fallo al recibir anuncio de Start.io: " + ad?.errorMessage)
                    activity.runOnUiThread { onAdFinished() }
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "Excepción en showUsdtUpdateAd", t)
            activity.runOnUiThread { onAdFinished() }
        }
    }

    /**
     * Muestra el anuncio de video de recompensa de Start.io.
     * Otorga la recompensa al finalizar o cerrar el video.
     * Si falla la carga o el despliegue, la recompensa se acredita igualmente.
     */
    fun showRewardedAdVideo(
        activity: Activity,
        onAdStarted: () -> Unit = {},
        onRewardEarned: () -> Unit,
        onAdClosedWithoutReward: () -> Unit = {}
    ) {
        try {
            if (!isInitialized) {
                initialize(activity)
            }

            val startAppAd = StartAppAd(activity)
            // Local flag captured by the display listener and set on the first adHidden.
            var rewardClaimed = false

            startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, object : AdEventListener {
                override fun onReceiveAd(ad: Ad) {
                    Log.d(TAG, "Anuncio de video de recompensa Start.io recibido con éxito.")
                    try {
                        startAppAd.showAd(object : AdDisplayListener {
                            override fun adHidden(ad: Ad) {
                                Log.d(TAG, "Anuncio de recompensa cerrado.")
                                // Both branches call onRewardEarned, so closing the video grants
                                // the reward each time; rewardClaimed only records that a close
                                // happened.
                                activity.runOnUiThread {
                                    if (rewardClaimed) {
                                        onRewardEarned()
                                    } else {
                                        // El premio se otorga siempre al cerrarse el video.
                                        rewardClaimed = true
                                        onRewardEarned()
                                    }
                                }
                            }

                            override fun adDisplayed(ad: Ad) {
                                Log.d(TAG, "Anuncio de recompensa desplegado.")
                                activity.runOnUiThread { onAdStarted() }
                            }

                            override fun adClicked(ad: Ad) {
                                Log.d(TAG, "Click en anuncio de video.")
                            }

                            override fun adNotDisplayed(ad: Ad) {
                                Log.w(TAG, "No se pudo desplegar el video de recompensa Start.io. Acreditando fallback.")
                                // The reward is granted even when a received video cannot be
                                // shown.
                                activity.runOnUiThread { onRewardEarned() } // Fallback: se acredita igualmente
                            }
                        })
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error al mostrar anuncio de recompensa Start.io", t)
                        activity.runOnUiThread { onRewardEarned() } // Fallback
                    }
                }

                override fun onFailedToReceiveAd(ad: Ad?) {
                    Log.w(TAG, "Fallo al recibir video de recompensa Start.io (${ad?.errorMessage}). Intentando modo automático.")
                    // Fallback a modo automático; al terminar se acredita la recompensa
                    showUsdtUpdateAd(activity, onAdStarted) {
                        activity.runOnUiThread { onRewardEarned() }
                    }
                }
            })
        } catch (t: Throwable) {
            Log.e(TAG, "Excepción en showRewardedAdVideo", t)
            // The outer catch grants the reward as well, so a failure before loading never
            // withholds it.
            activity.runOnUiThread { onRewardEarned() }
        }
    }
}
