// Stand-in for the StartApp (Start.io) ads SDK, which is not served here: initialisation accepts
// the app id and does nothing else, as there is no ad service behind it.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    @JvmStatic
    fun init(context: Context, appId: String, returnAdsEnabled: Boolean) {
    }
}
