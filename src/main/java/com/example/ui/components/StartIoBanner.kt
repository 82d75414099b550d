/*
 * Embeds a Start.io SDK banner view in a Compose card. An AndroidView factory builds a
 * FrameLayout, tries to add a Banner to it, and returns the container whether or not that worked.
 * The card has a rounded glass style tinted with the theme's primary color and carries a test tag
 * for UI tests.
 */
package com.example.ui.components

import android.view.ViewGroup
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.liquidGlass

/**
 * isDark defaults to the system theme. Here it only changes the glass background alpha and is
 * passed on to liquidGlass.
 */
@Composable
fun StartIoBanner(
    modifier: Modifier = Modifier,
    isDark: Boolean = isSystemInDarkTheme()
) {
    val cornerShape = RoundedCornerShape(16.dp)
    val primaryColor = MaterialTheme.colorScheme.primary

    // Modifier order matters here. The outer padding spaces the card from its neighbors, the glass
    // is drawn inside that, and the inner 4dp padding keeps the banner off the 2dp border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .liquidGlass(
                shape = cornerShape,
                isDark = isDark,
                glowTint = primaryColor,
                backgroundAlpha = if (isDark) 0.60f else 0.85f,
                borderWidth = 2.dp
            )
            .padding(4.dp)
            .testTag("startio_banner_container"),
        contentAlignment = Alignment.Center
    ) {
        // The 12dp clip is the card's 16dp corner minus the 4dp inset, so the banner's corners
        // nest inside the card's. There is no update block, so the view is built once by the
        // factory and is not rebuilt on recomposition.
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .clip(RoundedCornerShape(12.dp)),
            factory = { ctx ->
                val container = android.widget.FrameLayout(ctx).apply {
                    // Full width with wrapped height, so the card's height follows whatever the
                    // banner measures.
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                
                try {
                    // The catch below takes Throwable, so errors as well as exceptions thrown
                    // while building the banner end there.
                    val bannerView = com.startapp.sdk.ads.banner.Banner(ctx)
                    // All four callbacks are empty, so load, failure, click and impression events
                    // have no effect on this composable.
                    bannerView.setBannerListener(object : com.startapp.sdk.ads.banner.BannerListener {
                        override fun onReceiveAd(adView: android.view.View) {
                        }

                        override fun onFailedToReceiveAd(adView: android.view.View) {
                        }

                        override fun onClick(adView: android.view.View) {
                        }

                        override fun onImpression(adView: android.view.View) {
                        }
                    })
                    val bannerParams = android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The banner spans the container's width and sizes its own height.
                    container.addView(bannerView, bannerParams)
                } catch (t: Throwable) {
                    // Banner creation failures are ignored; the empty container is shown instead
                }
                
                container
            }
        )
    }
}
