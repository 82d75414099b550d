// Stand-in for the StartApp (Start.io) ads SDK: the listener told whether an ad was loaded.
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdEventListener {
    fun onReceiveAd(ad: Ad)
    fun onFailedToReceiveAd(ad: Ad?)
}
