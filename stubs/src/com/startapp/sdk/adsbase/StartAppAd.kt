// Stand-in for the StartApp (Start.io) ads SDK, which is not served here: it has no ads to give.
// A load reports no ad (with an error message) on the main thread, and showing reports that no ad
// was displayed, so the caller's own fallback paths run.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

class StartAppAd(context: Context) : Ad() {

    enum class AdMode { AUTOMATIC, REWARDED_VIDEO }

    fun loadAd(adMode: AdMode, listener: AdEventListener?): Boolean {
        errorMessage = "No hay anuncios disponibles ($adMode)"
        Handler(Looper.getMainLooper()).post { listener?.onFailedToReceiveAd(this) }
        return false
    }

    fun showAd(listener: AdDisplayListener?): Boolean {
        Handler(Looper.getMainLooper()).post { listener?.adNotDisplayed(this) }
        return false
    }

    companion object {
        @JvmStatic
        fun disableSplash() {
        }
    }
}
