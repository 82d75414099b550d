// Stand-in for the StartApp (Start.io) ads SDK: the listener told how showing an ad went.
package com.startapp.sdk.adsbase.adlisteners

import com.startapp.sdk.adsbase.Ad

interface AdDisplayListener {
    fun adHidden(ad: Ad)
    fun adDisplayed(ad: Ad)
    fun adClicked(ad: Ad)
    fun adNotDisplayed(ad: Ad)
}
