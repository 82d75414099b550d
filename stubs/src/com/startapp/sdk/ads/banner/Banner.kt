// Stand-in for the StartApp (Start.io) ads SDK, which is not served here: the banner is an empty
// view; once on screen it tells its listener that no ad came.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.widget.FrameLayout

class Banner(context: Context) : FrameLayout(context) {
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener?) {
        this.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onFailedToReceiveAd(this)
    }
}
