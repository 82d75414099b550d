// Stand-in for the StartApp (Start.io) ads SDK: the listener of a banner view.
package com.startapp.sdk.ads.banner

import android.view.View

interface BannerListener {
    fun onReceiveAd(adView: View)
    fun onFailedToReceiveAd(adView: View)
    fun onClick(adView: View)
    fun onImpression(adView: View)
}
